package com.pb.spectrum.common.webservice.silverlight;

import java.util.List;
import java.util.Map;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Makes sure the response code is set to 200 for service calls
 * from silverlight.
 * 
 * Silverlight uses referer as .xap to invoke service calls.
 */

public class FaultResponseInterceptor extends
        AbstractPhaseInterceptor<Message> {
    private final String SILVERLIGHT_REFERER = ".xap";

    public FaultResponseInterceptor() {
        // Runs in the pre-stream phase, before the response is written, so the status code can
        // still be replaced.
        super(Phase.PRE_STREAM);
    }

    /*
     * @see org.apache.cxf.interceptor.Interceptor#handleMessage(java.lang.Object)
     */
    public void handleMessage(Message message) throws Fault {
        if (isSilverlightReferer(message)) {
            message.remove(Message.RESPONSE_CODE);
            message.put(Message.RESPONSE_CODE, new Integer(200));
        }
    }

    /**
     * This method checks whether the message is from silver light
     */
    private boolean isSilverlightReferer(Message message) {
        // The referer comes from the request side of the exchange, since this message is the
        // outgoing response.
        Message in = message.getExchange().getInMessage();

        Map<String, Object> headers = (Map<String, Object>) in
                .get(Message.PROTOCOL_HEADERS);

        List<String> refererStrings = (List<String>) headers.get("Referer");
        // A missing Referer header means not from Silverlight; any single value ending in ".xap"
        // is enough.
        if (refererStrings != null) {
            for (String refererString : refererStrings) {
                if (refererString.endsWith(SILVERLIGHT_REFERER)) {
                    return true;
                }
            }
        }
        return false;
    }
}
