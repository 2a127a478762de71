/*
 * Plain holder for one device's fields, filled one setter at a time. All nine fields have setters,
 * but only ID, NAME, DevKey, OWN and TYPE can be read back; DID, BIND, GATE and STATUS have no
 * getters.
 */
package com.ralrilor.application;

/** 设备信息 (one <dev> of the login reply) */
public class Device {
	private String ID;
	private String NAME;
	private String DevKey;
	private String DID;
	private String OWN;
	private String TYPE;
	private String BIND;
	private String GATE;
	private String STATUS;

	/**
	 * Every field starts null until its setter is called.
	 */
	public Device() {
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getNAME() {
		return NAME;
	}

	public void setNAME(String nAME) {
		NAME = nAME;
	}

	public String getDevKey() {
		return DevKey;
	}

	public void setDevKey(String devKey) {
		DevKey = devKey;
	}

	public void setDID(String dID) {
		DID = dID;
	}

	public String getOWN() {
		return OWN;
	}

	public void setOWN(String oWN) {
		OWN = oWN;
	}

	public String getTYPE() {
		return TYPE;
	}

	public void setTYPE(String tYPE) {
		TYPE = tYPE;
	}

	public void setBIND(String bIND) {
		BIND = bIND;
	}

	public void setGATE(String gATE) {
		GATE = gATE;
	}

	public void setSTATUS(String sTATUS) {
		STATUS = sTATUS;
	}
}
