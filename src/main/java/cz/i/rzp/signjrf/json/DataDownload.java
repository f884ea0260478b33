/*
 * A Lombok-generated data holder for a download result: status, sesid and raw bytes.
 */
package cz.i.rzp.signjrf.json;

import lombok.Data;

@Data
public class DataDownload {
    private int status;
    private String sesid;
    private byte[] data;
}
