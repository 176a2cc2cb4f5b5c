package com.mivolor.network;

/**
 * One house ad: its image (in assets under VIDAD/ when isResource is "1", else on the ad server)
 * and the package that a click opens in the store.
 */
public class JSONObjectADData {
	private final String adImg;
	private final String adPackage;
	private final String isResource;

	public JSONObjectADData(String adImg, String adPackage, String isResource) {
		this.adImg = adImg;
		this.adPackage = adPackage;
		this.isResource = isResource;
	}

	public String getAdImg() {
		return adImg;
	}

	public String getAdPackage() {
		return adPackage;
	}

	public String getIsResource() {
		return isResource;
	}
}
