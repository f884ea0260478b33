/*
 * A Lombok data holder: a PDF, errors that reuse EpoEditVystup.KontrolaMessage, and the opisXml
 * bytes.
 */
package cz.i.rzp.signjrf.json;

import java.util.List;

import lombok.Data;

@Data
public class EpoPrijemVystup {
    private byte[] pdf;
    private List<EpoEditVystup.KontrolaMessage> errors;
    private byte[] opisXml;
}
