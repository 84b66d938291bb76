package com.zenberix.scanditsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The recognition state after each processed frame, handed by the picker to
 * the overlay.
 */
public class BelritraSDKScanState {

	/* Frames processed */
	public int counter;
	/* The frame at which the decoded status or code last changed */
	public int counterCodeDecodedChanged;
	public boolean codeDecoded;
	public String codeNumber;
	public String codeType;
	/* Located (not necessarily decoded) codes, in view coordinates */
	public final List<BelritraSDKRoughCode> roughCodes = new ArrayList<BelritraSDKRoughCode>();
	/* Whether the indicator should stay at the hot spot */
	public boolean stayAtDefaultLocation;

	public BelritraSDKScanState() {
		reset();
	}

	public void reset() {
		counter = 0;
		counterCodeDecodedChanged = 0;
		codeDecoded = false;
		codeNumber = "";
		codeType = "";
		roughCodes.clear();
		stayAtDefaultLocation = true;
	}
}
