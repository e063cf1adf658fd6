/*
 * Keeps a single gender estimate with its confidence for a user profile. `dispatch` takes a
 * message type in `args[0]`. One type carries `NameGenderData` in `args[1]`, two others go to the
 * base attribute, and a new value replaces the stored one only when its confidence is strictly
 * higher. Both `dispatch` and `getProperty` report the current state through `buildProperty`.
 */
package fenronor.pd.service.userprofile.attributes.gender;

import fenronor.pd.internal.AttributeListener;
import fenronor.pd.internal.AttributeConfig;
import fenronor.pd.internal.AttributeStore;
import fenronor.pd.service.api.userprofile.PropertyType;
import fenronor.pd.service.api.userprofile.UserProperty;
import fenronor.pd.service.userprofile.attributes.BaseAttribute;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class GenderAttribute extends BaseAttribute implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Together with `mConfidence`, this holds the best estimate so far.
	 */
	private Gender mGender = Gender.NONE;

	public NameGenderData mNameData = null;

	public GenderAttribute(String num, AttributeConfig cfg, AttributeStore store, AttributeListener listener) {
		super(num, cfg, store, listener, false);
		mGender = Gender.NONE;
	}

	private float mConfidence = 0;

	/**
	 * Serializes only the three fields declared here, in this order, which `readObject` must
	 * mirror.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(mGender);
		out.writeObject(mNameData);
		out.writeFloat(mConfidence);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mGender = (Gender) in.readObject();
		mNameData = (NameGenderData) in.readObject();
		mConfidence = in.readFloat();
	}

	@Override
	public final UserProperty dispatch(Object... args) {
		UserProperty property = null;
		NameGenderData extraData = null;

		// `equals` is called on `args[0]`, so it must not be null.
		Object msgType = args[0];
		if (msgType.equals(dc("", 6, 195, 2, true).intern())) {
			// `args[1]` must be a `NameGenderData` for this message type, or the cast throws.
			extraData = (NameGenderData) args[1];
		} else {
			// Only these two message types are handed to the base attribute
			if (msgType.equals(dc("", 3, 198, 2, false).intern()) || msgType.equals(dc("", 3, 200, 3, false).intern())) {
				property = super.dispatch(args);
			}
		}

		// A base result without any property types falls through to the name-data branch.
		if (property != null && property.getPropertyTypes() != null && !property.getPropertyTypes().isEmpty()) {
			// Strictly greater confidence wins; with 0.6 stored, an incoming 0.8 replaces the
			// gender but another 0.6 does not. Only the first property type's name is used.
			if (mConfidence < property.getConfidence()) {
				mGender = Gender.fromLabel(property.getPropertyTypes().get(0).getName());
				mConfidence = property.getConfidence();
			}
		} else if (extraData != null) {
			// The name data is kept even when its confidence is too low to change the gender.
			mNameData = extraData;
			if (extraData.confidence > mConfidence) {
				mConfidence = extraData.confidence;
				mGender = extraData.genderCode == null ? Gender.NONE : Gender.fromLabel(extraData.genderCode);
			}
		}
		// Returns the stored state, which may differ from what this call supplied.
		return buildProperty();
	}

	@Override
	public final UserProperty getProperty() {
		return buildProperty();
	}

	private UserProperty buildProperty() {
		ArrayList<PropertyType> typeList = new ArrayList<PropertyType>();
		// The property always carries exactly one type, built from the current label and
		// confidence.
		typeList.add(new PropertyType(null, null, mGender.label, mConfidence));
		return new UserProperty(dc("", 6, 195, 2, true).intern(), mConfidence, typeList, null);
	}

	private static int charShift = 91;
	private static int opaqueState = 0;
	private static int opaqueSeed = 1;

	// Decodes an obfuscated string constant: shifts each char, rotates by n2 and optionally reverses.
	private static String dc(String s1, int n, int n1, int n2, boolean flag) {

		// Builds `n` chars, each shifted by `n1` minus `charShift`. If `n2` is positive, it
		// rotates the buffer left by `n2` (for example, "abcde" with 2 gives "cdeab"). If `flag`
		// is set, it reverses the result.
		opaqueState = (opaqueSeed + 125) % 128;

		char[] as1 = s1.toCharArray();

		char[] as2 = new char[n];

		for (int i = 0; i < as2.length; i++) {

			as2[i] = (char) (as1[i] + n1);
			as2[i] = (char) (as2[i] - charShift);

			opaqueSeed = (opaqueState + 51) % 128;

		}

		if (n2 > 0) {

			opaqueState = (opaqueSeed + 97) % 128;

			char[] c1 = new char[as2.length];
			System.arraycopy(as2, 0, c1, 0, as2.length);
			System.arraycopy(c1, 0, as2, as2.length - n2, n2);
			System.arraycopy(c1, n2, as2, 0, as2.length - n2);
		}
		if (flag) {

			opaqueState = (opaqueSeed + 107) % 128;

			char[] c1 = new char[as2.length];
			for (int i = 0; i < as2.length; i++) {
				c1[i] = as2[as2.length - i - 1];
			}
			as2 = c1;
		}
		return new String(as2);
	}
}
