package com.eltanix.wurequest.client;

/**
 * Image holds the picture the PIR camera zone took, as base64-encoded JPEG.
 */
public class CPTakePIRCamImageResponse {
	public TASError CPTakePIRCamImageResult;
	public String Image;
}
