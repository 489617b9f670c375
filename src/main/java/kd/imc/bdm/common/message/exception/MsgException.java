// Failure of the message channel itself.
package kd.imc.bdm.common.message.exception;

public class MsgException extends RuntimeException {
    public MsgException(String message, Throwable cause) {
        super(message, cause);
    }
}
