// The tax server's reply; respData is JSON text.
package kd.imc.bdm.common.message.model;

/**
 * MessageSendService.send builds this with fastjson from the reply body, matching its keys to
 * these properties.
 */
public class MsgResponse {
    /**
     * send does not check this code; the success code is ErrorType.SUCCESS's "0000".
     */
    private String errorCode;
    private String errorMsg;
    private String respData;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
