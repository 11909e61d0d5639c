package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsservices.util.HttpUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

/**
 * SOAP 1.1 calls to 3DPassport.
 */
public class DSPassportServicesSOAP {

    private static final Pattern RETURN = Pattern.compile("<(?:\\w+:)?return>\\s*(.*?)\\s*</(?:\\w+:)?return>",
            Pattern.DOTALL);

    private final String endpoint;

    /**
     * @param endpoint WSDL endpoint, "?wsdl" is cut off
     */
    public DSPassportServicesSOAP(Context context, String endpoint) {
        int wsdl = endpoint.indexOf("?wsdl");
        this.endpoint = wsdl < 0 ? endpoint : endpoint.substring(0, wsdl);
    }

    /**
     * Registers the URL that 3DPassport calls when a user is updated.
     * @return what 3DPassport answered
     * @throws IOException on an HTTP error or a fault
     */
    public boolean registerUserUpdateTrigger(String url) throws IOException {
        String answer = HttpUtil.post(endpoint, "text/xml",
                "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<registerUserUpdateTrigger><url>" + escape(url) + "</url></registerUserUpdateTrigger>"
                + "</soapenv:Body></soapenv:Envelope>");
        Matcher matcher = RETURN.matcher(answer);
        if (answer.contains("Fault>") || !matcher.find()) {
            throw new IOException("Unexpected answer from " + endpoint + ": " + answer);
        }
        return Boolean.parseBoolean(matcher.group(1));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
