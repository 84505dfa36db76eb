/*
 * Reads and writes length-prefixed fields in an Android Parcel, each field opening with two ints:
 * its total size and its field id. seekToField scans forward from position, jumping by each stored
 * size until the id matches, then leaves the parcel at that field's payload. beginField writes a
 * zero size placeholder for the new field and back-fills the previous field's size from the
 * current data position. nest builds a child writer bounded by the field just found, with a prefix
 * two spaces deeper.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelWriter extends ParcelBase {

   public final Parcel parcel;
   public final String prefix;
   /**
    * dataStart and dataEnd bound the bytes this writer may scan; nested writers get narrower
    * bounds.
    */
   public final int dataStart;
   public final int dataEnd;
   /**
    * Offset of the next field header to read; it only moves forward.
    */
   public int position;
   /**
    * Maps each field id to the offset of its size slot, used to back-fill that size later.
    */
   public final SparseIntArray positions;
   public int currentKey;

   public ParcelWriter(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
   }

   public ParcelWriter(Parcel parcel, int dataStart, int dataEnd, String prefix) {
      this.currentKey = -1;
      this.positions = new SparseIntArray();
      this.parcel = parcel;
      this.dataStart = dataStart;
      this.dataEnd = dataEnd;
      this.position = dataStart;
      this.prefix = prefix;
   }

   @Override
   public final ParcelWriter nest() {
      Parcel parcel = this.parcel;
      int start = parcel.dataPosition();
      // After seekToField, position is already the end of the found field, so the child spans just
      // that field's payload.
      int end = this.position;
      int dataStart = this.dataStart;
      // 尚未读取任何字段时，子 parcel 延伸到当前数据末尾
      if(end == dataStart) {
         end = this.dataEnd;
      }

      String prefix = this.prefix;
      StringBuilder builder = new StringBuilder();
      builder.append(prefix);
      builder.append("  ");
      return new ParcelWriter(parcel, start, end, builder.toString());
   }

   @Override
   public final boolean seekToField(int fieldId) {
      int fieldPosition = -1;

      // 每个字段以 [长度, 字段号] 开头
      while(this.position < this.dataEnd) {
         Parcel parcel;
         int size;
         int id;
         parcel = this.parcel;
         parcel.setDataPosition(this.position);
         size = parcel.readInt();
         id = parcel.readInt();
         // The stored size counts from the size slot through both header ints and the payload, so
         // a field holding one int has size 12 and this jump lands on the next header.
         this.position += size;
         if(id == fieldId) {
            fieldPosition = parcel.dataPosition();
            break;
         }
      }

      // On a miss position is left at or past dataEnd, so later searches in this writer also fail.
      if(fieldPosition == -1) {
         return false;
      } else {
         this.parcel.setDataPosition(fieldPosition);
         return true;
      }
   }

   @Override
   public final void beginField(int fieldId) {
      Parcel parcel = this.parcel;
      // 回填上一个字段的长度
      if(this.currentKey >= 0) {
         SparseIntArray positions = this.positions;
         int previousKey = this.currentKey;
         int fieldStart = positions.get(previousKey);
         int current = parcel.dataPosition();
         parcel.setDataPosition(fieldStart);
         // The size is the distance from the previous field's size slot to here, covering its
         // header and payload.
         parcel.writeInt(current - fieldStart);
         parcel.setDataPosition(current);
      }

      this.currentKey = fieldId;
      this.positions.put(fieldId, parcel.dataPosition());
      // Zero placeholder overwritten when the next field begins.
      parcel.writeInt(0);
      parcel.writeInt(fieldId);
   }
}
