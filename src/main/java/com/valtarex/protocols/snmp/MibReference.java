package com.valtarex.protocols.snmp;

public class MibReference {


	// atributos
	MibDefInterface definition;
	MibNode tree[];
	String name;
	String oid;


	// construtores
	public MibReference() {

		definition = null;
		tree = null;
		name = "";
		oid = "";
	} //MibReference()


	public MibReference(MibDefInterface definition, MibNode tree[], String name, String oid) {

		this.definition = definition;
		this.tree = tree;
		this.name = name;
		this.oid = oid;
		if (!this.oid.endsWith("."))
			this.oid += ".";
	} // MibReference()


	public boolean compareName(String objectName) {

		if (objectName.indexOf(name) >= 0)
			return true;
		else
			return false;
	} // compareName()


	// metodo para realizar a comparacao dos OIDs
	public boolean compareOid(String objectOid) {

		if (!objectOid.endsWith("."))
			objectOid += ".";

		// verifica se o objeto passado esta contido
		// na definicao da MIB
		if (objectOid.startsWith(oid))
			return true;
		else
			return false;
	} // compareOid()


	// metodo para realizar a comparacao dos OIDs
	public boolean compareOid(AsnObjectIdentifier oid) {

		String objectOid = oid.getStringValue();
		if (!objectOid.endsWith("."))
			objectOid += ".";


		// verifica se o objeto passado esta contido
		// na definicao da MIB
		if (objectOid.startsWith(this.oid))
			return true;
		else
			return false;
	} // compareOid()


	public MibNode[] getTree() {
		return tree;
	}


} // class MibReference
