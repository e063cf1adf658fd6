/*
 * Holds a name, a gender code, a confidence and a count, and is what `GenderAttribute` receives
 * and stores. Serialization writes the four fields in a fixed order. `equals` compares only the
 * name and the gender code. `toString` builds its labels with `dc`, which reads length-prefixed
 * entries from `stringTable`.
 */
package fenronor.pd.service.userprofile.attributes.gender;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class NameGenderData implements Serializable {
	private static final long serialVersionUID = 1L;

	private static byte stringTable[] =  
	{};					

	private static int charBase = -154859373;
	private static int tableOffset = 567624081;

	public String name;
	public String genderCode;
	public float confidence;
	/**
	 * Written with `writeObject` rather than `writeInt`, so a null count survives serialization.
	 */
	public Integer count; 

	public NameGenderData() {
	}	

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(name);
		out.writeObject(genderCode);
		out.writeFloat(confidence);
		out.writeObject(count);
	}


	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = (String)in.readObject();
		genderCode = (String)in.readObject();
		confidence = in.readFloat();
		count = (Integer)in.readObject();
	}

	@Override
	public String toString() {
		return dc(-567624081, 154859451).intern() + name + 
				dc(-567624070, 154859417).intern() + genderCode +
				dc(-567624060, 154859417).intern() + confidence + 
				dc(-567624045, 154859417).intern() + count + "}";
	}

	/**
	 * Only `name` and `genderCode` count, null-safe, so records differing only in confidence or
	 * count are equal. The exact-class check makes a subclass instance never equal to this class.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		NameGenderData otherData = (NameGenderData)o;
		return (name == null ? otherData.name == null : name.equals(otherData.name)) && 
				(genderCode == null ? otherData.genderCode == null : genderCode.equals(otherData.genderCode));
	} 


	// Decodes an obfuscated string from the table: a length byte followed by char deltas read backwards.
	private static String dc(int index, int offset) {
		StringBuilder sb = new StringBuilder();
		// The entry's length byte sits at `tableOffset + index`; zero or negative yields an empty
		// string.
		short n = (stringTable != null) ? (short)stringTable[tableOffset + index] : ((short[])null)[tableOffset + index];
		if (n > 0) {
			// Starts at the entry's last delta byte and walks backwards.
			int i = index + n - 2 + tableOffset + 1;
			char base = (char)(charBase + offset);
			sb.append(base);
			for (short j = 1; j < n; j++) {
				// Each next char is the previous char plus a signed byte delta.
				base = (char)((stringTable != null) ? (base + (byte)stringTable[i--]) : (base + ((short[])null)[i--])); 
				sb.append(base);
			}
		}
		return sb.toString();
	}
}
