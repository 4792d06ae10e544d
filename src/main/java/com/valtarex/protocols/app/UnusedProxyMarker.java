/*
 * Declares a package-private class whose body is entirely empty.
 */
package com.valtarex.protocols.app;

class UnusedProxyMarker
{
}
