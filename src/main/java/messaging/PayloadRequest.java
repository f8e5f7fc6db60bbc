/*
 * Sends a service request that carries one optional Serializable value. write adds a flag byte (0
 * absent, 1 present) and the serialized value after the base Request fields, read mirrors that
 * order, and the matching reply is allocated as a PayloadReply so a value can travel both ways.
 */
package messaging;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PayloadRequest extends Request {
    Serializable payload;

    public PayloadRequest(int serviceId, boolean async, Serializable payload) {
        super(serviceId, async);
        this.payload = payload;
    }

    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        if(this.payload == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            (new ObjectOutputStream(out)).writeObject(this.payload);
        }

    }

    public void read(DataInput in) throws IOException {
        super.read(in);
        if(in.readByte() == 0) {
            this.payload = null;
        } else {
            try {
                this.payload = (Serializable)(new PacketObjectInputStream((InputStream)in)).readObject();
            } catch (ClassNotFoundException e) {
                ;
            }
        }

    }

    /**
     * Pairs this request with a PayloadReply, which has room for a returned value.
     */
    protected Reply allocateReply() {
        return new PayloadReply();
    }

    public void setPayload(Serializable payload) {
        this.payload = payload;
    }

    public Serializable getPayload() {
        return this.payload;
    }

    /**
     * Double dispatch: the compiler picks the visitor's overload for PayloadRequest.
     */
    public void accept(RequestVisitor visitor) {
        visitor.visit(this);
    }
}
