/*
 * Pairs a StateModel with a UserStateStatus and serializes both. The model's concrete type decides
 * the category and the state name that toString shows. ActivityStateModel and LocationStateModel
 * are the supported kinds, and any other type raises IllegalStateException. Fixed text for
 * messages and toString comes from decode, which runs StringCipher.decrypt with the four key
 * chars.
 */
package fenronor.pd.service.userstate;

import fenronor.pd.internal.StringCipher;
import fenronor.pd.service.api.userstate.UserStateCategory;
import fenronor.pd.service.api.userstate.UserStateStatus;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents a single user-state model along with its status
 */
public class UserStateItem implements Serializable {

    private final static long serialVersionUID = 1L;
    /**
     * decode passes these to StringCipher.decrypt in the order cipherKey1, cipherKey2, cipherKey3,
     * cipherKey4.
     */
    private static char cipherKey4 = '\u8e2d';
    private static char cipherKey1 = '\u0d9d';
    private static char cipherKey3 = '\u4646';
    private static char cipherKey2 = '\uc3d4';
    /**
     * Model - base type for state model, explains the current state of the user and its properties
     */
    public StateModel model;
    /**
     * Status of the model
     */
    public UserStateStatus status;

    /**
     * Writes model then status; readObject reads them back in this order, and the model is written
     * as its concrete subclass, so that subclass is restored.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(this.model);
        oos.writeObject(this.status);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.model = (StateModel)ois.readObject();
        this.status = (UserStateStatus)ois.readObject();
    }

    public UserStateItem(@NonNull StateModel model, UserStateStatus status) {
        this.model = model;
        this.status = status;
    }

    public final UserStateCategory getCategory() {
        UserStateCategory category;
        if (model instanceof ActivityStateModel) {
            category = UserStateCategory.Activity;
        } else if (model instanceof LocationStateModel) {
            category = UserStateCategory.Location;
        } else {
            throw new IllegalStateException(decode("").intern());
        }
        return category;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, not a subclass; models are then compared with the model's
        // own equals, and statuses by reference.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        UserStateItem item = (UserStateItem) obj;
        return item.model.equals(model) && item.status == status;
    }

    /**
     * Decodes an obfuscated string constant; the first decoded char holds the length.
     */
    private static String decode(String encoded) {
        // Decrypts the input two chars at a time, so the input length must be even; the first
        // decrypted char gives how many chars after it form the result.
        char[] input = encoded.toCharArray();
        char[] output = new char[input.length];
        char[] pair = new char[2];
        for (int index = 0; index < input.length; index += 2) {
            pair[0] = input[index];
            pair[1] = input[index + 1];
            StringCipher.decrypt(pair, cipherKey1, cipherKey2, cipherKey3, cipherKey4);
            output[index] = pair[0];
            output[index + 1] = pair[1];
        }
        return new String(output, 1, output[0]);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        String stateName;
        if (model instanceof ActivityStateModel) {
            stateName = ((ActivityStateModel)model).state.name();
        }
        else if (model instanceof LocationStateModel) {
            stateName = ((LocationStateModel)model).state.name();
        }
        else {
            throw new IllegalStateException(decode("").intern());
        }
        // Builds the text as a decoded piece, the state name, a decoded piece, the status name and
        // a final decoded piece.
        str.append(decode("").intern()).append(stateName).append(decode("").intern()).append(status.name()).append(decode("").intern());
        return str.toString();
    }
}
