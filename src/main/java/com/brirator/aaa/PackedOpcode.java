/*
 * Packs an item kind and small arguments into one int: kind in the top byte, then two argument
 * bytes, then a low byte. The factories place values in those slots, the getters read them back,
 * and accept picks how much of a packed int to pass to a ByteVector from its kind. Arguments are
 * not masked except in ofChar, so a value above 0xFF in a byte slot spills into the slot above.
 */
package com.brirator.aaa;

public class PackedOpcode {
	
	/**
	 * Kind codes kept in the top byte; accept groups them by how many bytes they write.
	 */
	public static final int ITEM_TOP = 0;
    public static final int ITEM_INTEGER = 1;
    public static final int ITEM_FLOAT = 0x10;
    public static final int ITEM_DOUBLE = 0x11;
    public static final int ITEM_LONG = 0x12;
    public static final int ITEM_NULL = 0x13;
    public static final int ITEM_UNINITIALIZED_THIS = 0x14;
    public static final int ITEM_OBJECT = 0x15;
    public static final int ITEM_UNINITIALIZED = 0x16;
    public static final int ITEM_ARRAY = 0x17;
    public static final int ITEM_BYTE = 0x40;
    public static final int ITEM_CHAR = 0x41;
    public static final int ITEM_SHORT = 0x42;
    public static final int ITEM_BOOLEAN = 0x43;
    public static final int ITEM_REFERENCE = 0x44;
    public static final int ITEM_RETURN = 0x45;
    public static final int ITEM_THROW = 0x46;
    public static final int ITEM_MONITOR = 0x47;
    public static final int ITEM_ENTER = 0x48;
    public static final int ITEM_EXIT = 0x49;
    public static final int ITEM_CALL = 0x4A;
    public static final int ITEM_JUMP = 0x4B;

	
	private final int value;

    public PackedOpcode(int value) {

        this.value = value;
    }

    public static PackedOpcode ofTriple(int theByte, int arg1, int arg2) {

        // ofTriple(0x10, 0x12, 0x34) gives 0x10123400, so getKind is 0x10 and getArg is 0x1234.
        return new PackedOpcode(theByte << 24 | arg1 << 16 | arg2 << 8);
    }

    public static PackedOpcode ofTypedValue(int theType) {
        // The kind is always ITEM_SHORT and the type fills the 16-bit argument slot.
        return new PackedOpcode(theType << 8 | ITEM_SHORT << 24);
    }
    
    public static PackedOpcode ofLeftPair(int leftByte, int arg) {

        return new PackedOpcode(leftByte << 24 | arg << 16);
    }

    public static PackedOpcode ofKind(int theByte) {
        return new PackedOpcode(theByte << 24);
    }
    
    public static PackedOpcode ofInt(int value) {
        return new PackedOpcode(ITEM_ARRAY << 24 | value << 8);
    }
    
    public static PackedOpcode ofShortArg(int arg1) {
        return new PackedOpcode(ITEM_UNINITIALIZED << 24 | arg1 << 16);
    }
    

    public static PackedOpcode ofPair(int leftByte, int arg) {

        // The argument is not shifted, so a value up to 0xFF lands in the low byte read by
        // getLowByte.
        return new PackedOpcode(leftByte << 24 | arg);
    }
    
    public static PackedOpcode ofChar(int value) {
        // Only the low 16 bits are kept: 0x1ABCD becomes argument 0xABCD.
        return new PackedOpcode(ITEM_FLOAT << 24 | (value & 0xFFFF)  << 8);
    }
       
    
    static void accept(int opcode, ByteVector bc) {
        // The unsigned shift keeps the kind in 0..255 even when the top bit is set.
        final int type = (opcode >>> 24);
        switch (type) {
            case ITEM_TOP:
            case ITEM_INTEGER:
            case ITEM_UNINITIALIZED:
            	// These kinds pass the kind and the next byte as one 16-bit value: 0x01230000
            	// passes 0x0123.
            	bc.putShort(opcode >>> 16);
            	break;
            case ITEM_FLOAT:
            case ITEM_DOUBLE:
            case ITEM_LONG:
            case ITEM_ARRAY:
            case ITEM_SHORT:
            case ITEM_BOOLEAN:
            case ITEM_REFERENCE:
            case ITEM_RETURN:
            case ITEM_THROW:
            	// These pass the kind byte and the 16-bit argument separately; the low byte is
            	// dropped.
            	bc.putByteShort(type, ((opcode & 0x00FFFF00) >> 8));
                break;
            case ITEM_NULL:
            case ITEM_UNINITIALIZED_THIS:
            case ITEM_OBJECT:
            	// Only the kind byte is passed; all argument bits are dropped.
            	bc.putByte(type);
            	break;
            case ITEM_MONITOR:
            case ITEM_ENTER:
            case ITEM_EXIT:
            case ITEM_CALL:
            case ITEM_JUMP:
            	// These pass the whole packed int, low byte included.
            	bc.putInt(opcode);
                break;
            default:
                // Any kind not listed, such as 0x02, throws.
                throw new IllegalArgumentException();
        }
    }
    

    public int getArg() {

        return ((value & 0x00FFFF00) >> 8);
    }

    public int getArgHigh() {

        return ((value & 0x00FF0000) >> 16);
    }

    public int getArgWord() {

        return ((value & 0x00FFFF00) >> 8);
    }

    public int getKind() {

        return (value >>> 24);
    }

    public int getLowByte() {

        return (value & 0xFF);
    }

    public int getSecondByte() {

        return ((value & 0x0000FF00) >> 8);
    }

    public int getThirdByte() {

        return ((value & 0x00FF0000) >> 16);
    }

    public int getSignedArg() {

        // Casting to short makes the argument signed, so 0xFFFF reads as -1 where getArg gives
        // 65535.
        return (short) ((value & 0x00FFFF00) >> 8);
    }

    public int getValue() {

        return value;
    }

}
