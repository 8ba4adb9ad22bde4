/*
 * Builds the HTTP response for a request on an item resource. It starts from a 200 response and
 * passes each request header, in order, to the handler registered for that exact header name.
 * Handlers add DLNA or caption headers, or set an error status and return false, which stops the
 * scan. Content type, length and body stream from the resource are attached only if the status is
 * still 200 afterward. The MediaServer passed to the constructor is held statically and read by
 * the caption handler for the streaming port.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.Property;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.SubtitleProperty;
import com.samsung.android.allshare.stack.upnp.http.HTTPHeader;
import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.http.HTTPResponse;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.util.DLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class ItemObjectResponseBuilder {
	/**
	 * Keys are compared as exact, case-sensitive header names, so differently cased headers get no
	 * handler.
	 */
	private HashMap<String, IHandleHeader> mHttpHeaderHandler = new HashMap<String, IHandleHeader>();
	private static MediaServer mServer = null;

	public ItemObjectResponseBuilder(MediaServer server) {
		this.mHttpHeaderHandler.put("getCaptionInfo.sec",
				new CaptionRequestHeaderHandler());
		this.mHttpHeaderHandler.put("getcontentFeatures.dlna.org",
				new GetContentsFeatureHeaderHandler());
		this.mHttpHeaderHandler.put("TimeSeekRange.dlna.org",
				new TimeSeekHeaderHandler());

		this.mHttpHeaderHandler.put("transferMode.dlna.org",
				new TransferModeHeaderHandler());

		mServer = server;
	}

	public HTTPResponse buildResponse(HTTPRequest httpReq, ItemObject item,
			ResourceProperty res) {
		HTTPResponse resp = HTTPResponse.buildHTTPResponse(httpReq);
		if (resp != null) {
			resp.setStatusCode(200);
		}

		if (mServer == null) {
			return resp;
		}

		// Headers without a registered handler are skipped without changing the response.
		int nHeaders = httpReq.getNHeaders();

		IHandleHeader handler = null;
		for (int i = 0; i < nHeaders; i++) {
			HTTPHeader header = httpReq.getHeader(i);
			if (header == null) {
				DLog.w("ItemObjectResponseBuilder", "buildResponse",
						"HTTPHeader is null!");
			} else {
				handler = this.mHttpHeaderHandler.get(header
						.getName());
				// The first handler returning false ends the loop, so later headers are not
				// examined.
				if ((handler != null)
						&& (!handler.handle(httpReq, header, item, res, resp))) {
					break;
				}
			}

		}

		// For example, a "TimeSeekRange.dlna.org" header leaves 406 here, so no body is attached
		// and the warning is logged instead.
		if (resp.getStatusCode() == 200) {
			resp.setContentType(res.getMimeType());
			resp.setContentLength(res.getContentLength());
			resp.setContentInputStream(res.getInputStream());
		} else if (handler != null) {
			DLog.w("ItemObjectResponseBuilder", "buildResponse",
					"Invalid Http Request in : " + handler);
		}

		return resp;
	}

	private static abstract interface IHandleHeader {
		public abstract boolean handle(HTTPRequest httpRequest,
				HTTPHeader header, ItemObject item,
				ResourceProperty res, HTTPResponse resp);
	}

	private static class TransferModeHeaderHandler
			implements ItemObjectResponseBuilder.IHandleHeader {
		/**
		 * Checks the requested transfer mode against the resource MIME type. For example,
		 * "Streaming" for "image/jpeg" sets 406, and "Interactive" for "audio/mpeg" also sets 406.
		 * Each accepted mode is echoed back in the response header.
		 */
		public boolean handle(HTTPRequest httpReq, HTTPHeader header,
				ItemObject item, ResourceProperty res, HTTPResponse resp) {
			if ((header == null) || (res == null)) {
				return false;
			}

			String transferMode = header.getValue();
			String mimeType = res.getMimeType();

			if (transferMode.equals("Streaming")) {
				if (mimeType.contains("image")) {
					resp.setStatusCode(406);

					return false;
				}

				resp.setHeader("transferMode.dlna.org", "Streaming");
			} else if (transferMode.equals("Interactive")) {
				if (!mimeType.contains("image")) {
					resp.setStatusCode(406);

					return false;
				}

				// Interactive is refused with 400 if the response's header text already contains
				// realTimeInfo.dlna.org.
				if (resp.getHeader().contains("realTimeInfo.dlna.org")) {
					resp.setStatusCode(400);

					return false;
				}

				resp.setHeader("transferMode.dlna.org", "Interactive");
			} else if (transferMode.equals("Background")) {
				resp.setHeader("transferMode.dlna.org", "Background");
			} else {
				resp.setStatusCode(400);

				return false;
			}

			return true;
		}
	}

	/**
	 * Time-seek ranges are not served: any such header answers 406 and stops the header scan.
	 */
	private static class TimeSeekHeaderHandler
			implements ItemObjectResponseBuilder.IHandleHeader {
		public boolean handle(HTTPRequest httpReq, HTTPHeader httpHeader,
				ItemObject item, ResourceProperty res, HTTPResponse resp) {
			resp.setStatusCode(406);

			return false;
		}
	}

	private static class GetContentsFeatureHeaderHandler
			implements ItemObjectResponseBuilder.IHandleHeader {
		/**
		 * Only the value "1" is accepted; the response then carries the resource's fourth
		 * protocol-info field as its content features. Any other value sets 400.
		 */
		public boolean handle(HTTPRequest httpReq, HTTPHeader header,
				ItemObject item, ResourceProperty res, HTTPResponse resp) {
			boolean result = false;
			if (header.getValue().equals("1")) {
				String feature = res.get4thfield();
				resp.setHeader("contentFeatures.dlna.org", feature);
				result = true;
			} else {
				resp.setStatusCode(400);
			}

			return result;
		}
	}

	/**
	 * Responds to the caption request header by scanning the item's resources; the header's own
	 * value is not read.
	 */
	private static class CaptionRequestHeaderHandler
			implements ItemObjectResponseBuilder.IHandleHeader {
		/**
		 * Each subtitle URL gets the IP wildcard replaced by the local address bound to the
		 * requester and the streaming port wildcard replaced by the streaming port. Later subtitles overwrite the
		 * header. Returns false only when the requester address is unknown.
		 */
		public boolean handle(HTTPRequest httpReq, HTTPHeader httpHeader,
				ItemObject item, ResourceProperty res, HTTPResponse resp) {
			InetAddress reqAddress = httpReq.getRequestAddress();
			if (reqAddress == null) {
				return false;
			}

			ArrayList<ResourceProperty> list = item.getResoureList();
			for (Property cp : list)
				if ((cp instanceof SubtitleProperty)) {
					String wildcardAddress = cp.getValue();
					// The local address is looked up per subtitle; a subtitle whose lookup yields
					// null leaves the header untouched.
					InetAddress address = NetworkUtils
							.getBoundInetAddress(reqAddress);
					if (address != null) {
						wildcardAddress = wildcardAddress.replace("$X@Z@Z@X",
								address.getHostAddress());
						wildcardAddress = wildcardAddress.replace("$W@Z@Z@W",
								String.valueOf(mServer.getStreamingPort(address.getHostAddress())));

						resp.setHeader("CaptionInfo.sec", wildcardAddress);
					}
				}

			return true;
		}
	}
}
