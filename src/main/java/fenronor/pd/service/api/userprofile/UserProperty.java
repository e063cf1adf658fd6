/*
 * A user property with a name, a confidence and lists of property types and providers, which can
 * be sent through Android Parcels or Java serialization. Both paths write and read the fields in
 * the same order: name, confidence, types, providers. updateProviders and updateTypes merge
 * incoming entries into the stored lists by name. deepCopy hands the whole object to ObjectCloner
 * and casts the result back.
 */
package fenronor.pd.service.api.userprofile;

import fenronor.pd.internal.ObjectCloner;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class UserProperty implements Parcelable, Serializable
{
    /**
     * The serialization stream version; changing it makes streams written with the old value
     * unreadable by this class.
     */
    private static final long           serialVersionUID = 1L;
    
    private String                      mName;
    private float                       mConfidence;
    
    /**
     * The constructor replaces this empty list with the caller's list without copying it, so
     * caller and object share one list.
     */
    private ArrayList<PropertyType>     mPropertyTypes = new ArrayList<PropertyType>();

    private ArrayList<PropertyProvider> mPropertyProviders = new ArrayList<PropertyProvider>();
    
    public UserProperty(String name, float confidence, ArrayList<PropertyType> types, ArrayList<PropertyProvider> providers)
    {
        super();
        
        mName = name;
        mConfidence = confidence;
        mPropertyTypes = types;
        mPropertyProviders = providers;
    }

    /**
     * The write order here must match the read order in readObject; a mismatch would cast a float
     * or list into the wrong field.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject( mName );
        out.writeFloat( mConfidence );
        out.writeObject( mPropertyTypes );
        out.writeObject( mPropertyProviders );
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        mName = (String) in.readObject();
        mConfidence = in.readFloat();
        // The casts are unchecked, so the element types are not verified while reading.
        mPropertyTypes =  (ArrayList<PropertyType>) in.readObject();
        mPropertyProviders = (ArrayList<PropertyProvider>) in.readObject();
    }
    
    /**
     * The result is a separate object graph only as deep as ObjectCloner makes it; callers should
     * use it when they need to change lists without affecting this object.
     */
    public UserProperty deepCopy()
    {
        UserProperty ret = (UserProperty) ObjectCloner.deepCopy( this ); 
        return ret;
    }
    
    /**
     * An incoming provider only replaces a stored one with the same name, ignoring case, and
     * strictly lower confidence; new names are dropped. Example: stored [A:0.4, B:0.9], incoming
     * [a:0.7, B:0.5, C:0.8] gives [B:0.9, a:0.7].
     */
    public void updateProviders( ArrayList<PropertyProvider> providers )
    {
        if( providers != null )
        {
            for( PropertyProvider p : providers )
            {
                for( PropertyProvider currP : mPropertyProviders )
                {
                    if( currP.getName().equalsIgnoreCase( p.getName() ) && currP.getConfidence() < p.getConfidence() )
                    {
                        // update confidence for existing property provider.
                        mPropertyProviders.remove( currP );
                        // The replacement is appended, so an updated provider moves to the end of
                        // the list.
                        mPropertyProviders.add( p );
                        // Leaving the inner loop right after changing the list stops the for-each
                        // from iterating a modified list, which would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }  
    }
    
    /**
     * Types use the same merge rule as providers: replace only a same-named entry with lower
     * confidence, append the replacement, and drop unknown names.
     */
    public void updateTypes( ArrayList<PropertyType> types )
    {
        if( types != null )
        {
            for( PropertyType t : types )
            {
                for( PropertyType currT : mPropertyTypes )
                {
                    if( currT.getName().equalsIgnoreCase( t.getName() ) && currT.getConfidence() < t.getConfidence() )
                    {
                        // update confidence for existing property type.
                        mPropertyTypes.remove( currT );
                        mPropertyTypes.add( t );
                        break;
                    }                    
                }
            }
        }
    }
    
    public String getName()
    {
        return mName;
    }
    
    public float getConfidence()
    {
        return mConfidence;
    }
    
    /**
     * Returns the stored list itself, so changes by the caller change this object.
     */
    public ArrayList<PropertyType> getPropertyTypes()
    {
        return mPropertyTypes;
    }
    
    public ArrayList<PropertyProvider> getPropertyProviders()
    {
        return mPropertyProviders;
    }
    
    /**
     * Lists name, confidence and each type with its confidence; providers are not included.
     */
    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();
        ret.append( "[Name: " ).append( mName ).append( ";" ).append("Confidence: ").append( mConfidence ).append( ";" );
        
        for( PropertyType t : mPropertyTypes )
        {
            ret.append( "Type: " ).append( t.getName() ).append( ";" ).append("Confidence: ").append( t.getConfidence() ).append( ";" );            
        }
        
        ret.append( "]" );
        
        return ret.toString();
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order here must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel( Parcel out, int arg1 )
    {
        out.writeString( mName );
        out.writeFloat( mConfidence );
        out.writeTypedList( mPropertyTypes );
        out.writeTypedList( mPropertyProviders );
    }
    
    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<UserProperty> CREATOR = new Parcelable.Creator<UserProperty>() 
            {
        public UserProperty createFromParcel( final Parcel v )
        {
            return new UserProperty( v );
        }

        public UserProperty[] newArray( final int v )
        {
            return new UserProperty[v];
        }
            };
    /**
     * Reads fields in the order writeToParcel wrote them; each list is rebuilt with its element
     * type's CREATOR.
     */
    public UserProperty( final Parcel v )
    {
        mName = v.readString();
        mConfidence = v.readFloat();
        mPropertyTypes = v.createTypedArrayList( PropertyType.CREATOR );
        mPropertyProviders = v.createTypedArrayList( PropertyProvider.CREATOR );
    }
}
