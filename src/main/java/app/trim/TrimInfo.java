/*
 * Carries a trim's parameters between components as a Parcelable: the recording, the target path,
 * a start and end in milliseconds, and a cutOut flag. writeToParcel and the Parcel constructor
 * must keep the same field order: recording, path, startMillis, endMillis, cutOut.
 */
package app.trim;

import android.os.Parcel;
import android.os.Parcelable;

import app.recording3.Recording;

public class TrimInfo implements Parcelable {
    public Recording recording;
    
    public String         path;
    
    public boolean        cutOut;
    public long           startMillis;
    public long           endMillis;
    
    public TrimInfo() {
        
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable (recording, i            );
        parcel.writeString     (path                    );
        parcel.writeLong       (startMillis             );
        parcel.writeLong       (endMillis               );
        // The boolean is stored as the byte 1 or 0, and any nonzero byte reads back as true.
        parcel.writeByte       ((byte) (cutOut ? 1 : 0));
    }
    
    public static final Parcelable.Creator<TrimInfo> CREATOR = new Parcelable.Creator<TrimInfo>() {

        @Override
        public TrimInfo createFromParcel(Parcel in) {
            return new TrimInfo(in);
        }

        @Override
        public TrimInfo[] newArray(int size) {
            return new TrimInfo[size];
        }
    };
    
    protected TrimInfo(Parcel in) {
        // Read with Recording's class loader so the nested Parcelable can be rebuilt.
        recording     =  in.readParcelable(Recording.class.getClassLoader());
        path          =  in.readString ();
        startMillis   =  in.readLong   ();
        endMillis     =  in.readLong   ();
        cutOut        =  in.readByte   () != 0;
    }
    
}
