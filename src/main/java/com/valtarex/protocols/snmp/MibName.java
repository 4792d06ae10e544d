package com.valtarex.protocols.snmp;

/**
 This class stores the numeric and textual name of a managed object element.
 */
class MibName implements Comparable
{
   /**
    Create a MibName for the specified name, resolving its symbolic elements
    below the specified MIB node. Elements that can not be found in the tree
    are appended as numeric values to the OID of the last node found.
    @param node The MIB node below which the name is resolved.
    @param name The name to parse.
    @exception ExceptionUnknownMibName if an element of the name is neither
    found in the tree nor numeric.
    */
   private MibName(MibNode node, String name) throws ExceptionUnknownMibName
   {
      parseName(node, node.getOid(), name);
   }

   /**
    Create a MibName whose numeric elements are appended to the specified OID.
    @param oid The object identifier the numeric elements are appended to.
    @param name The name to parse.
    @exception ExceptionUnknownMibName if one or more of the elements in the
    specified name are not numeric.
    */
   private MibName(AsnObjectIdentifier oid, String name)
      throws ExceptionUnknownMibName
   {
      parseName(null, oid, name);
   }

   /**
    Compare the object identifier of the specified MibName to this name.
    Returns zero if both are equal, otherwise the difference of the first
    differing element or of the lengths.
    */
   public int compareTo(Object o)
   {
      // Create an alias for the OID values of both names.
      int oids[] = oid.getOidValue();
      int namesOids[] = ((MibName)o).getOid().getOidValue();

      // Compare each individual OID until non-equal is encountered, or one of
      // the names does not have more OIDs to compare.
      for (int i = 0; i < oids.length && i < namesOids.length; i++)
      {
         int diff = oids[i] - namesOids[i];
         if (diff != 0)
            return diff;
      }
      // Names matched so equal is indicated if the number of OIDs also
      // matched, otherwise the returned difference in the length is used
      // to indicate which name was greater.
      return oids.length - namesOids.length;
   }

   /**
    Two names are equal when their object identifiers are equal.
    */
   public boolean equals(Object o)
   {
      return compareTo(o) == 0;
   }

   /**
    Parse the specified name, using the MIB node tree to resolve symbolic name
    elements. Any element that can not be found in the tree is appended as a
    numeric OID value to the OID of the last node found, or to the specified
    OID when no node is given.
    @param node The parent that corresponds to the first element of the name,
    if possible (may be null).
    @param oid The object identifier used when no node is given.
    @param name The name to parse.
    @exception ExceptionUnknownMibName if a name element can not be matched
    to the MIB node tree and is not numeric.
    */
   private void parseName(MibNode node, AsnObjectIdentifier oid, String name)
      throws ExceptionUnknownMibName
   {
      this.name = name;

      // Parse the name elements to initialize the OID that will be used.
      name = name.trim();
      wildcard = name.endsWith(strings[0]);
      String nodeName = name;
      // Extract the node name into the current node to be used.
      if (node != null)
      {
         // Strip any bracketed index part before looking up the node
         int index = nodeName.indexOf('[');
         if (index != -1)
         {
           nodeName = nodeName.substring(0, index);
         }
         this.node = node.findDescendent(nodeName);
      }

      if (this.name.indexOf('[') == -1)
         name += strings[1];

      String elements[] = name.split(strings[2]);
         
      MibNode current = null;
      int forceLengthOid[] = null;
      int len = 0;
      for (int e = 0; e < elements.length; e++)
      {
         if (elements[e].length() == 0)
            continue;

         // If the nodes are found in the tree, then simply make a reference
         current = null;
         if (node != null)
            current = node.findDescendent(elements[e]);

         if (current == null)
         {
            if (forceLengthOid == null)
            {
               // A numeric element has been detected, so allocate an OID
               // large enough for the base OID and all remaining elements
               int tmpOid[] = (node != null ? node.getOid() : oid).getOidValue();
               if (tmpOid == null)
                  tmpOid = new int[0];
               forceLengthOid = new int[tmpOid.length + (elements.length - e)];
               System.arraycopy(tmpOid, 0, forceLengthOid, 0, tmpOid.length);
               len = tmpOid.length;
            }
            try
            {
               forceLengthOid[len++] = Integer.parseInt(elements[e]);
            }
            catch (NumberFormatException nfe)
            {
               String prefix = "";
               if (node != null)
               {
                  if (node != MibNode.getRoot())
                     prefix = node.getFullName() + "";
               }
               else if (oid != null)
                  prefix = oid.getStringValue() + "";
               throw new ExceptionUnknownMibName(prefix + nodeName);
            }
         }
         node = current;
      }

      if (node != null)
      {
         this.oid = node.getOid();
         return;
      }
      else
         if (len != forceLengthOid.length)
         {
            int tmpOid[] = new int[len];
            System.arraycopy(forceLengthOid, 0, tmpOid, 0, len);
            forceLengthOid = tmpOid;
         }
      this.oid = new AsnObjectIdentifier(forceLengthOid);
   }

   /**
    Return a relative name decoded from the specified OID. The relative name is
    the portion of the OID that follows the OID of this name. Elements matching
    child nodes in the MIB tree are named symbolically, the remaining elements
    are numeric and enclosed in '[]'. Returns null if the specified OID does
    not start with the OID of this name.
    */
   private String toRelativeName(AsnObjectIdentifier responseOid)
   {
      // Extract the index elements starting after the OID specified
      // to create this resource element type
      int indexOids[] = oid.getOidValue(); 
      int respOids[] = responseOid.getOidValue();

      // Make sure the name remaining matches the name specified for
      // this model
      if (respOids.length < indexOids.length)
         return null;

      for (int i = 0; i < indexOids.length; i++)
         if (indexOids[i] != respOids[i])
            return null;

      // If only the OID portion matches the response name, then return an
      // empty string indicating the index of the object is the same as the
      // object's model itself (it is not a column).
      if (indexOids.length == respOids.length)
         return "";

      StringBuffer relative = new StringBuffer();

      MibNode parent = getNode();
      boolean bracketOpened = false;
      if (parent == null)
      {
         bracketOpened = true;
         relative.append('[');
      }

      for (int i = indexOids.length; i < respOids.length; i++)
      {
         MibNode child = null;
         // Depending on the element, we generate a numeric only
         // component or a symbolic component.
         if (parent != null)
         {
            child = parent.getChild(respOids[i]);
            if (child == null)
            {
               bracketOpened = true;
               if (i != indexOids.length)
                  // then remove the '.' separator from the name
                  // so that we can append the '['.
                  relative.setLength(relative.length() - 1);
               relative.append('[');
            }
         }

         // Append the name element to the relative name
         if (child != null)
            relative.append(child.getName());
         else
            relative.append("" + respOids[i]);

         // If there are more index values to read, insert a '.'
         if (i < respOids.length - 1)
         {
            relative.append('.');
         }

         parent = child;
      }

      if (bracketOpened)
         relative.append(']');

      return relative.toString();
   }

   /**
    Methods to return the instance variables.
    */
   private AsnObjectIdentifier getOid() { return oid; }
   private boolean isWildcard() { return wildcard; }
   private MibNode getNode() { return node; }
   private String getName() { return name; }

   MibName(MibNode node, String name, MibNameAccess access) throws ExceptionUnknownMibName
   {
      this(node, name);
   }

   MibName(AsnObjectIdentifier oid, String name, MibNameAccess access) throws ExceptionUnknownMibName
   {
      this(oid, name);
   }

   static AsnObjectIdentifier getOid(MibName mibName)
   {
      return mibName.getOid();
   }

   static MibNode getNode(MibName mibName)
   {
      return mibName.getNode();
   }

   static boolean isWildcard(MibName mibName)
   {
      return mibName.isWildcard();
   }

   static String getName(MibName mibName)
   {
      return mibName.getName();
   }

   static String toRelativeName(MibName mibName, AsnObjectIdentifier responseOid)
   {
      return mibName.toRelativeName(responseOid);
   }

   /**
    Instance variables.
    */
   private MibNode node;
   private AsnObjectIdentifier oid; 
   private boolean wildcard;
   private String name;

   private static final String strings[] = {
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")) };

   private static char[] toXorChars(String s)
   {
      char chars[] = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 56;
      }
      return chars;
   }

   private static String decodeString(char[] chars)
   {
      int len = chars.length;
      int i = 0;
      while (len > i){
         char[] arrayOfxor = chars;
         int j = i;
         char c = arrayOfxor[j];
         int k;
         int i1 = i % 5;
         switch (i1){
            case 0:
               k = 7;
               break;
            case 1:
               k = 67;
               break;
            case 2:
               k = 35;
               break;
            case 3:
               k = 31;
               break;
            default:
               k = 56;
         }
         arrayOfxor[j] = (char)(c ^ k);
         i++;
      }
      return new String(chars).intern();
   }
}
