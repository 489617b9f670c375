// Sends a message to the tax server as JSON over HTTP POST (System property imc.message.url) and returns its reply.
package kd.imc.bdm.common.message.send;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;

public class MessageSendService {
    private static final Log LOGGER = LogFactory.getLog(MessageSendService.class);

    /**
     * Every transport failure ends as MsgException carrying the URL, and that includes a status
     * other than 200. A reply with any errorCode is returned as it is.
     */
    public static MsgResponse send(MsgRequest request) {
        // Falls back to the local endpoint when the property is unset; the property is read again
        // on each call.
        String url = System.getProperty("imc.message.url", "http://127.0.0.1:8089/message");
        LOGGER.info(String.format("MessageSendService send msgType:%s msgId:%s to %s", request.getMsgType(), request.getMsgId(), url));
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting may take 5 seconds and waiting for the reply 60 seconds. Exceeding either
            // throws an IOException subclass, which becomes MsgException.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(request).getBytes(StandardCharsets.UTF_8));
            }
            // A non-200 status is turned into an IOException so it takes the same MsgException
            // path as network errors.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                // A body that fastjson cannot parse raises fastjson's own exception, which this
                // method does not wrap.
                return JSON.parseObject(in, MsgResponse.class);
            }
        } catch (IOException e) {
            throw new MsgException("message channel failed: " + url + ": " + e.getMessage(), e);
        }
    }
}
