/*
 * Models a named attribute as opaque bytes, linked through next into a chain that the size and
 * write methods walk from the head. read copies a slice of a ClassBytes buffer into a new
 * instance, and encode hands those bytes back unchanged. computeTotalSize adds each name to the
 * ConstantPool and totals the bytes that writeAllAttributes later emits, so both must walk the
 * same chain and get the same encode lengths. The static pair computeExtraSize and
 * putExtraAttributes does the same for three fixed attributes chosen by access bits and a
 * signature index. AttributeList merges chains into one array with one entry per name.
 */
package com.brirator.aaa;

public class Attribute2 {
	public final String name;
	private byte[] data;
	Attribute2 next;

	protected Attribute2(final String type) {
		name = type;
	}

	/**
	 * Only off and len are used: the new instance takes this one's name and its own copy of len
	 * bytes starting at off.
	 */
	protected Attribute2 read(final ClassBytes cr, final int off, final int len, final char[] buf, final int codeOff,
			final AttributeContext[] labels) {
		Attribute2 attr = new Attribute2(name);
		attr.data = new byte[len];
		System.arraycopy(cr.buffer, off, attr.data, 0, len);
		return attr;
	}

	protected ByteVector encode(final ClassData cw, final byte[] code, final int len, final int nparams,
			final int access) {
		return new ByteVector(data);
	}

	protected AttributeContext[] getPrototypes() {
		return new AttributeContext[0];
	}

	public boolean isUnknown() {
		return false;
	}

	public boolean isSortable() {
		return true;
	}
	
	/**
	 * Each size counts a 2-byte name index, a 4-byte length and the body: 0 bytes for Synthetic
	 * and Deprecated and 2 for the Signature index, giving 6, 8 and 6. These must match what
	 * putExtraAttributes writes under the same conditions.
	 */
	static int computeExtraSize(ConstantPool pool, int access, int signature) {
		int sz = 0;
		if ((access & 0x1000) != 0 && pool.getMajorVersion() < 49) {
			pool.addUtf8("Synthetic");
			sz += 6;
		}
		if (signature != 0) {
			pool.addUtf8("Signature");
			sz += 8;
		}
		if ((access & 0x20000) != 0) {
			pool.addUtf8("Deprecated");
			sz += 6;
		}
		return sz;
	}

	static void putExtraAttributes(ConstantPool pool, int access, int signature, ByteVector out) {
		if ((access & 0x1000) != 0 && pool.getMajorVersion() < 49) {
			out.putShort(pool.addUtf8("Synthetic")).putInt(0);
		}
		if (signature != 0) {
			out.putShort(pool.addUtf8("Signature")).putInt(2).putShort(signature);
		}
		if ((access & 0x20000) != 0) {
			out.putShort(pool.addUtf8("Deprecated")).putInt(0);
		}
	}

	final int computeSize(final ConstantPool cw) {
		return computeTotalSize(cw, null, 0, -1, -1);
	}
	
	/**
	 * Each attribute adds its encoded length plus 6 header bytes, so two attributes of 10 and 4
	 * bytes give 26. The names are added here so they are already in the pool before writing.
	 */
	final int computeTotalSize(
		final ConstantPool cw,
		final byte[] code,
		final int len,
		final int nparams,
		final int access) {
		ClassData cd = cw.classData;
		int size = 0;
		Attribute2 attr = this;
		while (attr != null) {
			cw.addUtf8(attr.name);
			ByteVector attrData = attr.encode(cd, code, len, nparams, access);
			size += attrData.length + 6;
			attr = attr.next;
		}
		return size;
	}

	final int countChain() {
		int n = 0;
		Attribute2 attr = this;
		while (attr != null) {
			++n;
			attr = attr.next;
		}
		return n;
	}

	final void writeAttributes(final ConstantPool cw, final ByteVector out) {
		writeAllAttributes(cw, null, 0, -1, -1, out);
	}

	final void writeAllAttributes(
		final ConstantPool cw,
		final byte[] code,
		final int len,
		final int nparams,
		final int access,
		final ByteVector out) {
		ClassData cd = cw.classData;
		Attribute2 attr = this;
		while (attr != null) {
			// encode runs again here, so it must return the same length it gave computeTotalSize
			// or the declared size will be wrong.
			ByteVector attrData = attr.encode(cd, code, len, nparams, access);
			out.putShort(cw.addUtf8(attr.name)).putInt(attrData.length);
			out.putBytes(attrData.data, 0, attrData.length);
			attr = attr.next;
		}
	}

	/**
	 * Keeps the first attribute seen for each name, in arrival order; a later attribute with an
	 * equal name is dropped by a linear scan.
	 */
	final static class AttributeList {
		private static final int INITIAL_CAPACITY = 6;
		private int count;
		private Attribute2[] items = new Attribute2[INITIAL_CAPACITY];

		private void add(Attribute2 attr) {
			if (count >= items.length) {
				// The array grows by a fixed six slots, so a 7th entry makes it 12 long.
				Attribute2[] tmp = new Attribute2[items.length + INITIAL_CAPACITY];
				System.arraycopy(items, 0, tmp, 0, count);
				items = tmp;
			}
			items[count++] = attr;
		}

		private boolean contains(Attribute2 attr) {
			for (int i = 0; i < count; i++) {
				if (items[i].name.equals(attr.name)) {
					return true;
				}
			}
			return false;
		}

		void addAll(Attribute2 attr) {
			while (attr != null) {
				if (!contains(attr)) {
					add(attr);
				}
				attr = attr.next;
			}
		}

		/**
		 * Returns the collected attributes.
		 *
		 * @return the collected attributes.
		 */
		Attribute2[] toArray() {
			// The copy is trimmed to count, so unused slots are never returned.
			Attribute2[] copy = new Attribute2[count];
			System.arraycopy(items, 0, copy, 0, count);
			return copy;
		}
	}

}
