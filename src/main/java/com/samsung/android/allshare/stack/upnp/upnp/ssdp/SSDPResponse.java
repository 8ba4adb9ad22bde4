/*
 * Builds an SSDP reply as an HTTP response, with setters for the ST, LOCATION, USN and
 * Cache-Control headers.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import com.samsung.android.allshare.stack.upnp.http.HTTP;
import com.samsung.android.allshare.stack.upnp.http.HTTPResponse;

public class SSDPResponse extends HTTPResponse
{
    public SSDPResponse() {
        setVersion(HTTP.VERSION);
    }
	
    public void setST(String value)
    {
        setHeader("ST", value);
    }

    public void setLocation(String value)
    {
        setHeader("LOCATION", value);
    }
	
    public void setUSN(String value)
    {
        setHeader("USN", value);
    }
   	
    /**
     * A length of 1800 becomes "Cache-Control: max-age=1800".
     */
    public void setLeaseTime(int len) {
        setHeader("Cache-Control", "max-age=" + Integer.toString(len));
    }

    /**
     * The trailing CRLF adds the empty line that ends the header block; the result holds no body.
     */
    @Override
    public String getHeader() {
        StringBuffer str = new StringBuffer();
       
        str.append(getStatusLineString());
        str.append(getHeaderString());
        str.append(HTTP.CRLF);
       
        return str.toString();
    }
}
