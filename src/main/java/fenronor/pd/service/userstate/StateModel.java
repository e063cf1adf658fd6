/*
 * Base class for user state models, holding a timestamp and a confidence that subclasses build on.
 * It serializes both fields itself and requires subclasses to define equality.
 */
package fenronor.pd.service.userstate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Describes state model
 */
public abstract class StateModel implements Serializable {

    private final static long serialVersionUID = 1L;
    /**
     * Timestamp of the model.
     */
    private long timestamp;
    /**
     * Confidence level for the model, capped at 1
     */
    public float confidence;

    /**
     * Writes confidence before timestamp; readObject must read them in the same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeFloat(this.confidence);
        oos.writeLong(this.timestamp);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.confidence = ois.readFloat();
        this.timestamp = ois.readLong();
    }

    public StateModel(long timestamp, float confidence) {
        this.timestamp = timestamp;
        this.confidence = confidence;
        // Only values above 1 are clamped: 1.3 becomes 1.0, while 0.4 or a negative value is kept
        // as given.
        if (confidence > 1.f) {
            this.confidence = 1.f;
        }
        else {
            this.confidence = confidence;
        }
    }

    @Override
    public abstract boolean equals(Object other);
}
