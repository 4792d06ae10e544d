/*
 * Presents a SocketChannel as a plain java.net.Socket. The overridden option, state, bind, connect
 * and close methods all forward to the channel's own adaptor socket. getInputStream and
 * getOutputStream instead build streams over a DelegatingByteChannel that wraps the channel, so
 * stream I/O passes through that wrapper. The only constructor is private and takes the channel,
 * and both fields are set there before any other method can run.
 */
package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

class ChannelSocket extends Socket 
{
	/**
	 * Socket's no-arg constructor runs first and creates an unconnected socket of its own; the
	 * overridden methods use the socket field rather than that inherited state.
	 */
	private ChannelSocket(SocketChannel channel) 
	{
		socket = channel.socket();
		this.channel = wrapChannel(channel);
	}

	/**
	 * Each call creates a new stream over the wrapper channel; per java.nio.channels.Channels,
	 * closing the returned stream closes that wrapper channel.
	 */
	public InputStream getInputStream() throws IOException 
	{
		return Channels.newInputStream(channel);
	}
	
	public OutputStream getOutputStream() throws IOException 
	{
		return Channels.newOutputStream(channel);
	}
	/**
	 * Takes the ByteChannel interface, so the wrapper needs only read, write, isOpen and close
	 * from the SocketChannel.
	 */
	private static ByteChannel wrapChannel(ByteChannel channel) {
		return new DelegatingByteChannel(channel);
	}
	public int getLocalPort() {
		return socket.getLocalPort();
	}
	public int getPort() {
		return socket.getPort();
	}
	public int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}
	public int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}
	public int getSoLinger() throws SocketException {
		return socket.getSoLinger();
	}
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}
	public int getTrafficClass() throws SocketException {
		return socket.getTrafficClass();
	}
	/**
	 * For a socket obtained from a SocketChannel, the JDK closes the channel together with the
	 * socket.
	 */
	public void close() throws IOException {
		socket.close();
	}
	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}
	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}
	public boolean getKeepAlive() throws SocketException {
		return socket.getKeepAlive();
	}
	public boolean getOOBInline() throws SocketException {
		return socket.getOOBInline();
	}
	public boolean getReuseAddress() throws SocketException {
		return socket.getReuseAddress();
	}
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}
	public boolean isBound() {
		return socket.isBound();
	}
	public boolean isClosed() {
		return socket.isClosed();
	}
	public boolean isConnected() {
		return socket.isConnected();
	}
	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}
	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}
	public void sendUrgentData(int data) throws IOException {
		socket.sendUrgentData(data);
	}
	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}
	public void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
	public void setTrafficClass(int trafficClass)
			throws SocketException {
		socket.setTrafficClass(trafficClass);
	}
	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}
	public void setOOBInline(boolean on) throws SocketException {
		socket.setOOBInline(on);
	}
	public void setReuseAddress(boolean on) throws SocketException {
		socket.setReuseAddress(on);
	}
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}
	public void setSoLinger(boolean on, int linger)
			throws SocketException {
		socket.setSoLinger(on, linger);
	}
	public String toString() 
	{
		return socket.toString();
	}
	public InetAddress getInetAddress() 
	{
		return socket.getInetAddress();
	}
	public InetAddress getLocalAddress() 
	{
		return socket.getLocalAddress();
	}
	public SocketAddress getLocalSocketAddress() 
	{
		return socket.getLocalSocketAddress();
	}
	public SocketAddress getRemoteSocketAddress() 
	{
		return socket.getRemoteSocketAddress();
	}
	public void bind(SocketAddress address) throws IOException 
	{
		socket.bind(address);
	}
	public void connect(SocketAddress address) throws IOException
	{
		socket.connect(address);
	}
	public void connect(SocketAddress address, int timeout) throws IOException 
	{
		socket.connect(address, timeout);
	}
	/**
	 * Returns the raw SocketChannel attached to the adaptor socket, not the wrapper held in
	 * channel, so I/O done through it bypasses DelegatingByteChannel.
	 */
	public SocketChannel getChannel() 
	{
		return socket.getChannel();
	}

	
	/**
	 * The channel's adaptor socket, taken in the constructor; the forwarding methods call it.
	 */
	private Socket socket;
	/**
	 * Wrapper around the same SocketChannel; only the two stream factories read it.
	 */
	private ByteChannel channel;
}
