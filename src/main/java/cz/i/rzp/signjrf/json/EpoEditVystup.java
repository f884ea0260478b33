/*
 * Lombok data holders for a check result: a PDF, lists of error and warning messages, and an
 * Oprava holding a message and submission text.
 */
package cz.i.rzp.signjrf.json;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class EpoEditVystup {
    private byte[] pdf;
    private List<KontrolaMessage> errors, warnings;
    private Oprava oprava;

    /**
     * Has both an all-fields and a no-arg constructor, so it can be built directly or filled by
     * setters.
     */
    @Data @AllArgsConstructor @NoArgsConstructor
    public static class KontrolaMessage {
        private String formId;
        private Integer formNum;
        private String msgId, msgHeader, msgDetail;
    }

    @Data
    public static class Oprava {
        private String msg;
        private String podani;
    }
}
