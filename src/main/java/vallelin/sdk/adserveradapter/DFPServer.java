/*
 * Sends VAST ad requests through XappAds for one network id. initializeWithNetworkId fills a
 * default parameter map that requestAd reuses, while the other request methods take the caller's
 * map. All of them go through requestAdFrom, which throws on a null or empty map and then calls
 * vastAdRequest with a new AdRequest on a background thread. Impression, conversion, cleanup and
 * server-url calls do nothing.
 */
package vallelin.sdk.adserveradapter;

import java.util.HashMap;

import vallelin.sdk.AdRequest;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.model.AdResult;

public class DFPServer implements AdServerAdapter {

	ICallback<String> xappWrapperCallback;
	String TAG = DFPServer.class.getName();
	private String networkId = "";
	/**
	 * Null until initializeWithNetworkId runs, so calling requestAd before it fails the
	 * empty-parameter check in requestAdFrom.
	 */
	public HashMap<String, String> parameters;

	public void initializeWithNetworkId(String networkId) {
		parameters = new HashMap<String, String>();

		parameters.put("sz", "400x300");
		parameters.put("impl", "s");
		parameters.put("gdfp_req", "1");
		parameters.put("env", "vp");
		parameters.put("output", "xml_vast2");
		parameters.put("unviewed_position_start", "1");
		parameters.put("url", "[referrer_url]");
		parameters.put("description_url", "[description_url]");

		// Taken once at init, so every later requestAd call reuses the same correlator value.
		parameters.put("correlator", String.valueOf(System.currentTimeMillis()));
		this.setNetworkId(networkId);
	}


	@Override
	public void requestAd(String adUnit) {

		// A blank or whitespace-only unit is sent as null; a null adUnit throws here on trim.
		if (adUnit.trim().equals("")) {
			adUnit = null;
		}

		this.requestAdFrom(adUnit, parameters, null);
	}

	public void adRequestForAdUnit(String adUnit,
			HashMap<String, String> params, HashMap<String, String> headers) {
		this.requestAdFrom(adUnit, params, headers);
	}

	public void adRequestForNetworkId(String networkId, String adUnit,
			HashMap<String, String> params, HashMap<String, String> headers) {
		this.setNetworkId(networkId);

		this.requestAdFrom(adUnit, params, headers);
	}

	public void setNetworkId(String networkId) {

		this.networkId = networkId;

	}

	public void setServerUrl(String server) {
	}

	public void reportImpression(Advertisement ad) {
	}

    public void reportConversion(AdResult adResult) {
    }

    /**
     * If the caller is already on the background thread the request runs inline; otherwise it is
     * posted there, and the method returns before the request is made.
     */
    public void requestAdFrom(final String adUnit, final HashMap<String, String> params, HashMap<String, String> headers) {

		//Make sure there are request parameters.
		if (params == null || params.size() == 0)
			throw new RuntimeException(
					"Invalid Parameter set.  Parameters are empty or null, can not place request");

		//Check if we already running
		if (! XappAds.getInstance().getXappThreadManager().runningInBackground()) {
            XappAds.getInstance().getXappThreadManager().runInBackground(new Runnable() {


                @Override
                public void run() {
                    XappAds.getInstance().vastAdRequest(new AdRequest(), adUnit, networkId, params);

                }
            });
        } else {
            XappAds.getInstance().vastAdRequest(new AdRequest(), adUnit, networkId, params);
        }

	}


	public void cleanUp(AdResult adResult) {
	}


}
