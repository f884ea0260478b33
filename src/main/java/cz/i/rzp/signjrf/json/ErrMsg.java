/*
 * An immutable error holder: every field is final and is set only by the explicit constructor, so
 * @Data adds getters but no setters.
 */
package cz.i.rzp.signjrf.json;

import lombok.Data;

@Data
public class ErrMsg {
    protected final int status;
    protected final String message;
    protected final String type;
    protected final String instance;

    public ErrMsg(int status, String message, String type, String instance) {
        this.status = status;
        this.message = message;
        this.type = type;
        this.instance = instance;
    }
}
