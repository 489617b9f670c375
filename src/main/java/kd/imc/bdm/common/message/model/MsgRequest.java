// A message to the tax server.
package kd.imc.bdm.common.message.model;

/**
 * MessageSendService.send serializes this with fastjson's JSON.toJSONString, so each getter
 * becomes a JSON key of the request body.
 */
public class MsgRequest {
    private String msgId;
    private String msgType;
    /**
     * May hold any object; it is written as nested JSON inside the request body.
     */
    private Object reqData;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public Object getReqData() {
        return reqData;
    }

    public void setReqData(Object reqData) {
        this.reqData = reqData;
    }
}
