/*
 * Maintains one named user-profile attribute built from two sources and combines them by
 * confidence. Stored values come from database rows for a set of pending keys, each resolved
 * through a config lookup into types and providers; observed values come from visits to points of
 * interest, whose stay durations build per-POI weekly statistics that are matched against cached
 * attribute children. dispatch routes a command string to either path, and getProperty lazily
 * fills both sides before merging them. storedProperty, mergedProperty, pendingNames and
 * statistics are mutable state shared across these calls, and custom serialization keeps that
 * state while leaving the config, cache and listener references null.
 */
package fenronor.pd.service.userprofile.attributes;

import fenronor.pd.internal.AttributeConfig;
import fenronor.pd.internal.AttributeListener;
import fenronor.pd.internal.AttributeStore;
import fenronor.pd.internal.AnalyticsLogger;
import fenronor.pd.internal.PoiKeys;
import fenronor.pd.internal.ProviderRecord;
import fenronor.pd.internal.ProviderRow;
import fenronor.pd.internal.SelectionUtils;
import fenronor.pd.internal.TypeRecord;
import fenronor.pd.internal.CachedAttribute;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.api.userprofile.PropertyProvider;
import fenronor.pd.service.api.userprofile.PropertyType;
import fenronor.pd.service.api.userprofile.UserProperty;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are built per attribute name; the aggregate flag decides whether the stored property
 * may carry several types or only the single most confident one.
 */
public class BaseAttribute implements Serializable {
	private static final long serialVersionUID = 1;
	/**
	 * Resolves row keys into ProviderRecords in readProperty; transient, so it is null after
	 * deserialization and must be set again before any query.
	 */
	public transient AttributeConfig store = null;
	/**
	 * Holds CachedAttribute entries looked up by POI key and attribute name; writeObject does not
	 * write it, so it is also null after deserialization.
	 */
	public AttributeStore cache = null;
	/**
	 * Keys whose database rows readProperty reads; queryPropertyForKeys adds and removes keys by
	 * row value, and readProperty drops keys that have no config record.
	 */
	public HashSet<String> pendingNames = new HashSet<String>();
	/**
	 * Gives access to the database and its open flag; when isOpen is false both queries are
	 * skipped and no rows are read.
	 */
	public transient AttributeListener context = null;
	public int revision = 1;

	/**
	 * Set by readProperty to the highest record confidence seen, before any single-type filtering,
	 * so it can be above the returned property's confidence.
	 */
	private float confidence = 0;
	private boolean aggregate = false;
	/**
	 * Running combination of properties derived from POI statistics; each computeProperty call
	 * folds in a new one.
	 */
	private UserProperty mergedProperty;
	private UserProperty storedProperty;
	private String attributeName;
	/**
	 * Per-POI visit statistics keyed by PoiKeys.getKey; entries are created lazily in
	 * computeProperty, and createProperty expects its key to be present.
	 */
	private Map<String, BaseAttributeStatistics> statistics;

	// encoded string table
	private static char[] encodedChars = new char[]{};
	private static long encodingKey = -6155044072202732055L;

	// decodes a slice of the encoded string table
	private static String decode(int offset, char key, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (encodedChars[offset + i] ^ (encodingKey * ((long) i) ^ ((long) key)));
		}
		return new String(chars);
	}

	/**
	 * Writes fields in a fixed order that readObject reads back exactly; any added field must go
	 * into both methods at the same position.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(pendingNames);
		out.writeObject(attributeName);
		out.writeFloat(confidence);
		out.writeBoolean(aggregate);
		out.writeObject(statistics);
		out.writeInt(revision);
		out.writeObject(storedProperty);
		out.writeObject(mergedProperty);
	}

	@SuppressWarnings("unchecked") private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		pendingNames = (HashSet<String>) in.readObject();
		attributeName = (String) in.readObject();
		confidence = in.readFloat();
		aggregate = in.readBoolean();
		statistics = (Map<String, BaseAttributeStatistics>) in.readObject();
		revision = in.readInt();
		storedProperty =(UserProperty) in.readObject();
		mergedProperty =(UserProperty) in.readObject();
	}
	
	/**
	 * Starts with an empty statistics map; storedProperty and mergedProperty stay null until a
	 * query, computation or getProperty fills them.
	 */
	public BaseAttribute(String name, AttributeConfig config, AttributeStore cache, AttributeListener context, boolean aggregate) {
		this.context = context;
		this.cache = cache;
		this.store = config;
		this.attributeName = name;
		this.aggregate = aggregate;
		this.statistics = new HashMap<String, BaseAttributeStatistics>();
	}

	/**
	 * The first argument selects the operation: one command expects a Set of keys as the second
	 * argument, the other a POI plus two Long values, a start time and a duration in milliseconds.
	 * Any other command returns null, and the casts fail if the argument types do not match.
	 */
	public UserProperty dispatch(Object... args) {
		AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.USER_PROFILE, decode(0, '\0', 7).intern(),
				decode(7, '\0', 11).intern() + this.attributeName, decode(18, '\0', 7).intern() + args[0]);
		UserProperty returnVal = null;
		if (args[0].equals(decode(25, '\0', 3).intern())){
			returnVal = queryPropertyForKeys((Set<String>) args[1]);
		} else if (args[0].equals(decode(28, '\0', 3).intern())){
			returnVal =  computeProperty((POI) args[1], (Long) args[2], (Long) args[3]);
		}
		return returnVal;
	}

	/**
	 * Returns whichever side has positive confidence, null when neither does, and otherwise a deep
	 * copy of the more confident side with the other's types and providers merged in. On equal
	 * confidence b is copied; a at 0.8 and b at 0.5 gives a copy of a updated with b.
	 */
	private static UserProperty mergeProperties(UserProperty a, UserProperty b) {
		if ((a == null || a.getConfidence() == 0) && (b == null || b.getConfidence() == 0)) {
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.USER_PROFILE, decode(67, '\u5722', 15).intern(), decode(82, '\u73bf', 9).intern(), decode(91, '\u0c86', 4).intern());
            return null;
        } else if ((a == null || a.getConfidence() == 0) && b.getConfidence() > 0) {
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.USER_PROFILE, decode(67, '\u5722', 15).intern(), decode(82, '\u73bf', 9).intern(), b.toString());
            return b;
        } else if (a != null && a.getConfidence() > 0 && (b == null || b.getConfidence() == 0)) {
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.USER_PROFILE, decode(67, '\u5722', 15).intern(), decode(82, '\u73bf', 9).intern(), a.toString());
            return a;
        }
    	UserProperty c;
		if (a.getConfidence() > b.getConfidence()) {
			c = a.deepCopy();
			c.updateTypes(b.getPropertyTypes());
			c.updateProviders(b.getPropertyProviders());
		} else {
			c = b.deepCopy();
			c.updateTypes(a.getPropertyTypes());
			c.updateProviders(a.getPropertyProviders());
		}
        AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.USER_PROFILE, decode(67, '\u5722', 15).intern(), decode(95, '\0', 19).intern(), c.toString());
		return c;
	}

	/**
	 * Turns each cached child that this POI's statistics match into a type with the child's name
	 * and confidence; the provider list stays empty. Returns null when no child matches, which
	 * mergeProperties treats like a zero-confidence side.
	 */
	private UserProperty createProperty(String poikey, CachedAttribute attr) {
		UserProperty result = null;
		ArrayList<PropertyType> mergedTypes = new ArrayList<PropertyType>();
		ArrayList<PropertyProvider> mergedProviders = new ArrayList<PropertyProvider>();
		BaseAttributeStatistics s = statistics.get(poikey);
		for (CachedAttribute entry : attr.children) {
			if (s.matches(entry)) {
				mergedTypes.add(new PropertyType(null, null, entry.name, entry.confidence));
			}
		}
		if (!mergedTypes.isEmpty()) {
			result = new UserProperty(attr.name, attr.confidence, mergedTypes, mergedProviders);
		}
		return result;
	}

	/**
	 * Updates pendingNames from the rows for the given keys before re-reading the stored property,
	 * so the merge reflects the latest membership.
	 */
	private UserProperty queryPropertyForKeys(Set<String> keys) {
		ProviderRow row = new ProviderRow();
		Cursor cursor;
		if (!context.isOpen) {
			cursor = null;
		} else {
			cursor = context.database.query(ProviderRow.COLUMNS, SelectionUtils.buildSelection(keys));
		}
		while (cursor != null && cursor.moveToNext()) {
			row.key = cursor.getString(0);
			row.value = cursor.getString(1);
			// An empty value or one marker value adds the key; a second marker value removes it
			// only if present, and other values leave the set unchanged.
			if (TextUtils.isEmpty(row.value) || row.value.equalsIgnoreCase(decode(114, '\u6140', 9).intern())) {
				pendingNames.add(row.key);
			} else if (row.value.equalsIgnoreCase(decode(123, '\0', 11).intern()) && pendingNames.contains(row.key)) {
				pendingNames.remove(row.key);
			}
		}
		if (cursor != null) cursor.close();
		// Runs even when the database is closed; readProperty then reads no rows and yields a
		// zero-confidence property.
		storedProperty = readProperty();
		AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.USER_PROFILE, decode(134, '\0', 24).intern(), decode(7, '\0', 11).intern() + this.attributeName,
				storedProperty == null ? decode(158, '\0', 2).intern() : storedProperty.toString());
		return mergeProperties(storedProperty, mergedProperty);
	}
	
	/**
	 * Always returns a non-null property; with no usable rows its confidence is 0 and its lists
	 * are empty.
	 */
	private UserProperty readProperty() {
		float highestConf = 0;
		HashMap<String, PropertyType> types = new HashMap<String, PropertyType>();
		HashMap<String, PropertyProvider> providers = new HashMap<String, PropertyProvider>();
		ArrayList<String> newDupPoints = new ArrayList<String>();
		ProviderRow row = new ProviderRow();
		Cursor cursor;
		if (!context.isOpen) {
			cursor = null;
		} else {
			cursor = context.database.query(ProviderRow.COLUMNS, SelectionUtils.buildSelection(pendingNames));
		}
		while (cursor != null && cursor.moveToNext()) {
			row.key = cursor.getString(0);
			row.value = cursor.getString(1);
			// Rows with an empty value, or with the removal marker value, contribute nothing.
			if (!TextUtils.isEmpty(row.value)) {
				if (!row.value.equalsIgnoreCase(decode(123, '\0', 11).intern())) {
					// Types are merged by name: a new name gets a type with its own provider,
					// while a known name keeps the higher confidence and gains the record's
					// provider, except for one reserved type name.
					ProviderRecord pr = (ProviderRecord) store.find(row.key, attributeName);
					if (pr != null){
						highestConf = (pr.confidence > highestConf) ? pr.confidence : highestConf;
						PropertyType pt;
						for (int i = 0; i < pr.types.size(); i++) {
							pt = types.get(pr.types.get(i).name);
							if (pt == null) {
								types.put(pr.types.get(i).name, createType(pr.types.get(i)));
							} else {
								if (pt.getConfidence() < pr.types.get(i).confidence) {
									pt.setConfidence(pr.types.get(i).confidence);
								}
								if (!pr.types.get(i).name.equalsIgnoreCase(decode(160, '\0', 7).intern())) {
									PropertyProvider pp = createProvider(pr.types.get(i));
									if (pp != null) {
										pt.addProvider(pp);
									}
								}
							}
						}
						// Providers are merged by provider name, keeping the highest confidence
						// seen; createProvider cannot return null here because the name was
						// checked as non-empty.
						if (!TextUtils.isEmpty(pr.provider)) {
							if (!providers.containsKey(pr.provider)) {
								providers.put(pr.provider, createProvider(pr));
							}
							if (providers.get(pr.provider).getConfidence() < pr.confidence) {
								providers.get(pr.provider).setConfidence(pr.confidence);
							}
						}
					}else {
						// Keys with no config record are collected and removed from pendingNames
						// after the cursor loop, so later reads skip them.
						newDupPoints.add(row.key);
					}
				}
			}
		}
		if (cursor != null) cursor.close();
		if (!newDupPoints.isEmpty()) {
			pendingNames.removeAll(newDupPoints);
		}
		// Records the highest confidence before filtering; the returned confidence drops to 0 when
		// filtering leaves no type.
		confidence = highestConf;
		if (!aggregate) {
			types = pickMostConfident(types);
			if (types.isEmpty()) {
				highestConf = 0;
			}
		}
		return new UserProperty(attributeName, highestConf, new ArrayList<PropertyType>(types.values()), new ArrayList<PropertyProvider>(providers.values()));
	}

	/**
	 * Keeps only a type whose confidence is strictly higher than every other; a tie at the top, or
	 * all confidences 0, yields an empty map. Example: 0.4, 0.7, 0.7 gives empty, while 0.7, 0.4,
	 * 0.9 gives the 0.9 type alone, whatever the map's iteration order.
	 */
	private static HashMap<String, PropertyType> pickMostConfident(HashMap<String, PropertyType> types) {
		float conf = 0;
		PropertyType match = null;
		for (PropertyType r : types.values()) {
			if (r.getConfidence() > conf) {
				conf = r.getConfidence();
				match = r;
			} else if (r.getConfidence() == conf) {
				match = null;
			}
		}
		HashMap<String, PropertyType> result = new HashMap<String, PropertyType>();
		if (match != null) {
			result.put(match.getName(), match);
		}
		return result;
	}

	/**
	 * Folds one property per POI in statistics into mergedProperty without resetting it first, so
	 * another call merges onto the current value; getProperty calls it only while mergedProperty
	 * is null.
	 */
	public final void refreshMerged() {
		if (statistics != null && !statistics.isEmpty()) {
			for (Map.Entry<String, BaseAttributeStatistics> poiStats : statistics.entrySet()) {
				CachedAttribute attr = (CachedAttribute) cache.find(poiStats.getKey(), attributeName);
				mergedProperty =  mergeProperties(mergedProperty, createProperty(poiStats.getKey(), attr));
			}
		}
	}

	/**
	 * Both overloads return null when the record names no provider; a new provider starts with an
	 * empty type list.
	 */
	private static PropertyProvider createProvider(TypeRecord pr) {
		return (!TextUtils.isEmpty(pr.provider)) ? new PropertyProvider(new ArrayList<PropertyType>(), pr.provider, pr.confidence) : null;
	}

	private static PropertyProvider createProvider(ProviderRecord pr) {
		return (!TextUtils.isEmpty(pr.provider)) ? new PropertyProvider(new ArrayList<PropertyType>(), pr.provider, pr.confidence) : null;
	}

	/**
	 * The type carries one provider, or none when the record names no provider.
	 */
	private static PropertyType createType(TypeRecord pr) {
		List<PropertyProvider> providers = new ArrayList<PropertyProvider>();
		PropertyProvider p = createProvider(pr);
		if (p != null) {
			providers.add(p);
		}
		return new PropertyType(providers, null, pr.name, pr.confidence);
	}

	/**
	 * Returns null when no cached attribute exists for the POI or the stay is too short; otherwise
	 * updates the POI's statistics and returns the stored property merged with the updated
	 * mergedProperty.
	 */
	private UserProperty computeProperty(POI p, long date, long assessment) {
		UserProperty property = null;
		String key = PoiKeys.getKey(p);
		CachedAttribute attr = (CachedAttribute) cache.find(key, attributeName);
		if (attr != null) {
			// only stays lasting at least the configured number of minutes count
			if (attr.minDurationMinutes <= (assessment / 60000)) {
				BaseAttributeStatistics s;
				String poiKey = PoiKeys.getKey(p);
				if (!statistics.containsKey(poiKey)) {
					s = new BaseAttributeStatistics(System.currentTimeMillis());
					statistics.put(poiKey, s);
				} else {
					s = statistics.get(poiKey);
				}
				// advance weeks until the current week
				while (date > s.weeks.getLast().startTime + 604800000L) {
					s.startWeek(s.weeks.getLast().startTime + 86400000L + 604800000L);
				}
				Date dateFrom = new Date();
				Date dateTo = new Date();
				dateFrom.setTime(date);
				dateTo.setTime(date + assessment);
				Calendar startCal = Calendar.getInstance();
				Calendar endCal = Calendar.getInstance();
				startCal.setTime(dateFrom);
				endCal.setTime(dateTo);
				// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so these indexes
				// are 0 to 6 with Sunday as 0, in the default time zone.
				int dayStart = startCal.get(Calendar.DAY_OF_WEEK) - 1;
				int dayEnd = endCal.get(Calendar.DAY_OF_WEEK) - 1;

				if (dayStart == dayEnd) {
					s.addDuration(assessment, s.weeks.getLast(), dayStart);
				} else {
					// split the current day from the new one (say 23pm and next
					// one is 01am)
					long timeTodayLeft = (date + assessment) % 86400000L;
					long timeCurrentDay = assessment - timeTodayLeft;
					// starting this time the hour will be next day
					long newHourStart = date + timeCurrentDay + 1;
					// the stay ends on a later day of the same week
					if (dayStart < dayEnd) {
						s.addDuration(timeCurrentDay, s.weeks.getLast(), dayStart);
						Week week = s.weeks.getLast();
						// The remainder is credited to dayEnd directly; the week's update count
						// and the active-day count rise only if that day had no hours yet, and the
						// hours go to the POI total, the day and the week weight alike.
						week.updateCount += (week.days[dayEnd].hours == 0) ? 1 : 0;
						s.activeDays += (week.days[dayEnd].hours == 0) ? 1 : 0;
						s.totalHours += BaseAttributeStatistics.toHours(timeTodayLeft);
						week.days[dayEnd].hours += BaseAttributeStatistics.toHours(timeTodayLeft);
						week.weight += BaseAttributeStatistics.toHours(timeTodayLeft);
					} else {
						s.addDuration(timeCurrentDay, s.weeks.getLast(), dayStart);
						s.startWeek(newHourStart);
						s.addDuration(timeTodayLeft, s.weeks.getLast(), 0);
						// the split stay counts as a single session
						s.sessionCount--;
					}
				}
				AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.USER_PROFILE, decode(51, '\0', 16).intern(),
						statistics.get(poiKey).toString());
				// Folds this POI's matched property into mergedProperty; storedProperty may still
				// be null here, which mergeProperties handles as a zero-confidence side.
				mergedProperty = mergeProperties(mergedProperty, createProperty(key, attr));
				AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.USER_PROFILE, decode(31, '\u30a7', 16).intern(), decode(7, '\0', 11).intern() + this.attributeName,
						storedProperty == null ? decode(47, '\u191d', 4).intern() : storedProperty.toString());
				// When mergedProperty is null, property stays null even if storedProperty has
				// confidence.
				if (mergedProperty != null){
					property = mergeProperties(storedProperty, mergedProperty);
				}
			}
		}
		return property;
	}
	
	/**
	 * Reads the stored property and rebuilds the merged one only when each is null, then merges
	 * them; with zero confidence on both sides it returns null.
	 */
	public UserProperty getProperty() {
		if (storedProperty == null){
			storedProperty = readProperty();
		}
		if (mergedProperty == null){
			refreshMerged();
		}
		return mergeProperties(storedProperty, mergedProperty);
	}
}
