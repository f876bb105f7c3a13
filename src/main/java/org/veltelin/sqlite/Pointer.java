package org.veltelin.sqlite;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a typed native memory pointer and offers read/write access to the allocated native memory that is pointed to.
 * A typed pointer knows by itself what type it represents an can define the necessary memory allocation for its own data type.
 *
 */
class Pointer<T> {

  /**
   * Creates a new pointer of the specified type. This pointer instance just wraps a native
   * pointer; no memory is allocated.
   *
   * @param aClass  The type that the pointer belongs to.
   * @param aPeer   The address of the pointer to wrap.
   * @return A pointer instance that wraps the data structure at the specified given {@code aPeer} memory address.
   */
  public static <T> Pointer<T> create(Class<T> aClass, long aPeer) {
    TypeInfo<T> info = TypeInfo.get(aClass);
    return new Pointer<T>(aPeer, info);
  }

  /**
   * Allocates a native memory block for holding a pointer that points at another native memory block.
   *
   * @return The allocated pointer of type pointer.
   */
  public static Pointer<Pointer> allocatePointer() {
    TypeInfo<Pointer> info = TypeInfo.get(Pointer.class);
    long peer = allocateMemory(info.size);
    return new Pointer<Pointer>(peer, info);
  }

  /**
   * Returns a pointer to a zero-terminated byte array for the specified string, or {@code Pointer<Byte>(0L)} if {@code aString} is {@code null}.
   */
  public static Pointer<?> pointerToString(String aString, Charset aCharset) {
    // A null string maps to a null pointer rather than an empty C string.
    if (aString == null) {
      return create(Byte.class, 0L);
    }
    byte[] bytes = aString.getBytes(aCharset);
    // Copying to one extra byte appends the zero terminator native code expects. Example: "abc" in
    // UTF-8 becomes 4 bytes.
    bytes = Arrays.copyOf(bytes, bytes.length + 1);
    return pointerToBytes(bytes);
  }

  /**
   * Returns a pointer to the specified byte array, or {@code Pointer<Byte>(0L)} if {@code aBytes} is {@code null}.
   */
  public static Pointer<Byte> pointerToBytes(byte[] aBytes) {
    // The result stays a null pointer when aBytes is null or allocation returns 0; the bytes are
    // copied only into a non-zero block.
    long peer = 0L;
    if (aBytes != null) {
      peer = allocateMemory(aBytes.length);
      if (peer != 0L) {
        setBytes(peer, aBytes, aBytes.length);
      }
    }
    return create(Byte.class, peer);
  }

  /**
   * Not final because release() resets it to 0, which makes a second release a no-op.
   */
  private long fPeer;
  private final TypeInfo<T> fTypeInfo;

  private Pointer(long aPeer, TypeInfo<T> aTypeInfo) {
    fPeer = aPeer;
    fTypeInfo = aTypeInfo;
  }

  /**
   * Frees the native memory that is referenced by this pointer
   */
  public void release() {
    // The caller owns the memory and must call release exactly once through this instance; other
    // Pointer objects wrapping the same address are not reset.
    if (fPeer != 0L) {
      freeMemory(fPeer);
      fPeer = 0L;
    }
  }

  /**
   * Copies a number of bytes from this pointer's address into a byte array.
   *
   * @param aLength The number of bytes to copy.
   */
  public byte[] getBytes(int aLength) {
    // A null pointer yields null rather than an empty array. aLength must not exceed the allocated
    // block.
    if (fPeer == 0L) {
      return null;
    }
    byte[] out = new byte[aLength];
    getBytes(fPeer, out, aLength);
    return out;
  }

  /**
   * Returns the string that is pointed to by this pointer.
   */
  public String getString(Charset aCharset) {
    if (fPeer == 0L) {
      return null;
    }
    // The length counts the bytes before the terminator, so the terminator is not included in the
    // string.
    int length = stringLength(fPeer);
    byte[] bytes = getBytes(length);
    return new String(bytes, aCharset);
  }

  public long getPeer() {
    return fPeer;
  }

  /**
   * Reads a value of type T at the address; a released or null pointer throws before native memory
   * is touched.
   */
  public T get() {
    if (fPeer == 0L) {
      throw new NullPointerException();
    }
    return fTypeInfo.get(fPeer);
  }

  private static native long allocateMemory(long aSize);

  private static native void freeMemory(long aPeer);

  private static native void setBytes(long aPeer, byte[] aBytes, int aLength);

  private static native void getBytes(long aPeer, byte[] aBytes, int aLength);

  private static native int stringLength(long aPeer);

  private static native int sizeOfByte();

  private static native byte getByte(long aPeer);

  private static native void setByte(long aPeer, byte aValue);

  private static native int sizeOfShort();

  private static native short getShort(long aPeer);

  private static native void setShort(long aPeer, short aValue);

  private static native int sizeOfChar();

  private static native char getChar(long aPeer);

  private static native void setChar(long aPeer, char aValue);

  private static native int sizeOfInt();

  private static native int getInt(long aPeer);

  private static native void setInt(long aPeer, int aValue);

  private static native int sizeOfLong();

  private static native long getLong(long aPeer);

  private static native void setLong(long aPeer, long aValue);

  private static native int sizeOfFloat();

  private static native float getFloat(long aPeer);

  private static native void setFloat(long aPeer, float aValue);

  private static native int sizeOfDouble();

  private static native double getDouble(long aPeer);

  private static native void setDouble(long aPeer, double aValue);

  private static native int sizeOfPointer();

  private static native long getPointer(long aPeer);

  private static native void setPointer(long aPeer, long aValue);

  private static abstract class TypeInfo<T> {

    /**
     * Filled once in the static initializer and only read afterwards, so no locking is used.
     */
    private static final Map<Class, TypeInfo> TYPE_INFO = new HashMap<Class, TypeInfo>();

    public long size;

    static {
      TYPE_INFO.put(byte.class, new ByteTypeInfo());
      // Boxed and primitive classes share one instance so Pointer.create(Byte.class) and
      // create(byte.class) behave the same.
      TYPE_INFO.put(Byte.class, TYPE_INFO.get(byte.class));
      TYPE_INFO.put(short.class, new ShortTypeInfo());
      TYPE_INFO.put(Short.class, TYPE_INFO.get(short.class));
      TYPE_INFO.put(char.class, new CharTypeInfo());
      TYPE_INFO.put(Character.class, TYPE_INFO.get(char.class));
      TYPE_INFO.put(int.class, new IntTypeInfo());
      TYPE_INFO.put(Integer.class, TYPE_INFO.get(int.class));
      TYPE_INFO.put(long.class, new LongTypeInfo());
      TYPE_INFO.put(Long.class, TYPE_INFO.get(long.class));
      TYPE_INFO.put(float.class, new FloatTypeInfo());
      TYPE_INFO.put(Float.class, TYPE_INFO.get(float.class));
      TYPE_INFO.put(double.class, new DoubleTypeInfo());
      TYPE_INFO.put(Double.class, TYPE_INFO.get(double.class));
      // Only the raw Pointer class is registered, so pointer-to-pointer is supported but nothing
      // else by type parameter.
      TYPE_INFO.put(Pointer.class, new PointerTypeInfo());
    }

    /**
     * The size comes from native code, so it matches the platform's C type width rather than
     * Java's.
     */
    private TypeInfo(long aSize) {
      size = aSize;
    }

    public abstract T get(long aPeer);

    public abstract void set(long aPeer, T aValue);

    /**
     * The unchecked cast holds because every entry is keyed by the class whose value type it
     * handles.
     */
    @SuppressWarnings("unchecked")
    public static <T> TypeInfo<T> get(Class<T> aClass) {
      TypeInfo info = TYPE_INFO.get(aClass);
      if (info == null) {
        throw new IllegalArgumentException("Unsupported type: " + aClass);
      }
      return (TypeInfo<T>) info;
    }
  }

  private static class ByteTypeInfo extends TypeInfo<Byte> {
    private ByteTypeInfo() {
      super(sizeOfByte());
    }

    @Override
    public Byte get(long aPeer) {
      return getByte(aPeer);
    }

    @Override
    public void set(long aPeer, Byte aValue) {
      // Setting a null value writes zero instead of failing on unboxing; the other set methods do
      // the same.
      setByte(aPeer, aValue != null ? aValue : (byte) 0);
    }
  }

  private static class ShortTypeInfo extends TypeInfo<Short> {
    private ShortTypeInfo() {
      super(sizeOfShort());
    }

    @Override
    public Short get(long aPeer) {
      return getShort(aPeer);
    }

    @Override
    public void set(long aPeer, Short aValue) {
      setShort(aPeer, aValue != null ? aValue : (short) 0);
    }
  }

  private static class CharTypeInfo extends TypeInfo<Character> {
    private CharTypeInfo() {
      super(sizeOfChar());
    }

    @Override
    public Character get(long aPeer) {
      return getChar(aPeer);
    }

    @Override
    public void set(long aPeer, Character aValue) {
      setChar(aPeer, aValue != null ? aValue : '\0');
    }
  }

  private static class IntTypeInfo extends TypeInfo<Integer> {
    private IntTypeInfo() {
      super(sizeOfInt());
    }

    @Override
    public Integer get(long aPeer) {
      return getInt(aPeer);
    }

    @Override
    public void set(long aPeer, Integer aValue) {
      setInt(aPeer, aValue != null ? aValue : 0);
    }
  }

  private static class LongTypeInfo extends TypeInfo<Long> {
    private LongTypeInfo() {
      super(sizeOfLong());
    }

    @Override
    public Long get(long aPeer) {
      return getLong(aPeer);
    }

    @Override
    public void set(long aPeer, Long aValue) {
      setLong(aPeer, aValue != null ? aValue : 0L);
    }
  }

  private static class FloatTypeInfo extends TypeInfo<Float> {
    private FloatTypeInfo() {
      super(sizeOfFloat());
    }

    @Override
    public Float get(long aPeer) {
      return getFloat(aPeer);
    }

    @Override
    public void set(long aPeer, Float aValue) {
      setFloat(aPeer, aValue != null ? aValue : 0F);
    }
  }

  private static class DoubleTypeInfo extends TypeInfo<Double> {
    private DoubleTypeInfo() {
      super(sizeOfDouble());
    }

    @Override
    public Double get(long aPeer) {
      return getDouble(aPeer);
    }

    @Override
    public void set(long aPeer, Double aValue) {
      setDouble(aPeer, aValue != null ? aValue : 0.0);
    }
  }

  private static class PointerTypeInfo extends TypeInfo<Pointer> {
    private PointerTypeInfo() {
      super(sizeOfPointer());
    }

    /**
     * The read pointer wraps the raw address with no type information, so calling get() on it
     * fails; it can only be passed on or released.
     */
    @Override
    public Pointer get(long aPeer) {
      long peer = getPointer(aPeer);
      return new Pointer(peer, null);
    }

    @Override
    public void set(long aPeer, Pointer aValue) {
      setPointer(aPeer, aValue != null ? aValue.getPeer() : 0L);
    }
  }
}
