/*
 * A link-like source node made of two bracketed parts: a text part (openBracket, text,
 * closeBracket) and a reference part (prefix, reference, suffix), each an Attribute slice
 * defaulting to Attribute.NULL. The parts are filled by the constructors, the setters, or
 * parseText and parseReference, which split a bracketed slice into its edge characters and a
 * trimmed middle. The reference is resolved by looking up its key in a ReferenceMap, passed
 * directly or read from a DataHolder. When text is NULL, getSegments and appendTo put the
 * reference part first.
 */
package com.brirator.aaa;

public abstract class LinkNode extends SourceNode implements ReferenceDefinition, ReferenceResolver<ReferenceMap, ReferenceTarget> {

    /**
     * Every slice starts as Attribute.NULL, and checks such as isTextEmpty compare by identity
     * against it, so an empty slice that is not NULL still counts as present.
     */
    protected Attribute openBracket = Attribute.NULL;
    protected Attribute text = Attribute.NULL;
    protected Attribute closeBracket = Attribute.NULL;

    protected Attribute prefix = Attribute.NULL;
    protected Attribute reference = Attribute.NULL;
    protected Attribute suffix = Attribute.NULL;

    /**
     * Set only through setDefined; isTentative reports the opposite.
     */
    protected boolean defined = false;

    @Override
    protected String toStringAttributes() {
        return "text=" + text + ", reference=" + reference;
    }

    /**
     * For a collapsed reference, returns the span of the base text from the opening bracket's
     * start to the closing bracket's end; otherwise NULL.
     */
    public Attribute getFullText() {
        if (isCollapsedReference()) {
            Attribute baseInput = getChars();
            return baseInput.baseSubSequence(openBracket.getStartOffset(), closeBracket.getEndOffset());
        } else {
            return Attribute.NULL;
        }
    }

    public LinkNode() {
    }

    public LinkNode(final Attribute openBracket, final Attribute text, final Attribute closeBracket, final Attribute prefix, final Attribute reference, final Attribute suffix) {
        // The suffix's end offset is applied to openBracket's base sequence, so the node's chars
        // run from the opening bracket through the suffix.
        super(openBracket.baseSubSequence(openBracket.getStartOffset(), suffix.getEndOffset()));
        this.openBracket = openBracket;
        this.text = text;
        this.closeBracket = closeBracket;
        this.prefix = prefix;
        this.reference = reference;
        this.suffix = suffix;
    }

    public LinkNode(final Attribute chars, final Attribute openBracket, final Attribute text, final Attribute closeBracket, final Attribute prefix, final Attribute reference, final Attribute suffix) {
        super(chars);
        this.openBracket = openBracket;
        this.text = text;
        this.closeBracket = closeBracket;
        this.prefix = prefix;
        this.reference = reference;
        this.suffix = suffix;
    }

    /**
     * Chars cover only the bracketed text; the reference slices keep their NULL defaults until
     * set.
     */
    public LinkNode(final Attribute openBracket, final Attribute text, final Attribute closeBracket) {
        super(openBracket.baseSubSequence(openBracket.getStartOffset(), closeBracket.getEndOffset()));
        this.openBracket = openBracket;
        this.text = text;
        this.closeBracket = closeBracket;
    }

    public LinkNode(final Attribute chars, final Attribute openBracket, final Attribute text, final Attribute closeBracket) {
        super(chars);
        this.openBracket = openBracket;
        this.text = text;
        this.closeBracket = closeBracket;
    }

    /**
     * The reference stays NULL here while prefix and suffix are set; setReference or
     * parseReference can fill it later.
     */
    public LinkNode(final Attribute openBracket, final Attribute text, final Attribute closeBracket, final Attribute prefix, final Attribute suffix) {
        super(openBracket.baseSubSequence(openBracket.getStartOffset(), suffix.getEndOffset()));
        this.openBracket = openBracket;
        this.text = text;
        this.closeBracket = closeBracket;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public Attribute[] getSegments() {
        // The order swaps on isTextEmpty, and appendTo uses the same order, so the two must change
        // together.
        if (isTextEmpty()) {
            return new Attribute[]{prefix, reference, suffix, openBracket, text, closeBracket};
        } else {
            return new Attribute[]{openBracket, text, closeBracket, prefix, reference, suffix};
        }
    }

    public LinkNode(final Attribute contents) {
        super(contents);
    }

    public Attribute getSuffix() {
        return suffix;
    }

    @Override
    public ReferenceTarget getReferenceNode(final ReferenceMap references) {
        // A null map gives null; otherwise the map's own getKey turns the reference into the
        // lookup key, so the map decides how references match.
        if (references == null) return null;

        return references.get(references.getKey(reference));
    }

    @Override
    public ReferenceTarget getReferenceNode(final DataHolder frame) {
        // Fetches the map stored under ParserKeys.REFERENCES and delegates to the overload above,
        // which returns null when no map is found.
        return getReferenceNode(frame.get(ParserKeys.REFERENCES));
    }

    public Attribute getPrefix() {
        return prefix;
    }

    public Attribute getCloseBracket() {
        return closeBracket;
    }

    public Attribute getOpenBracket() {
        return openBracket;
    }

    public boolean isCollapsedReference() {
        // Both brackets must be present and text must be exactly Attribute.NULL; an empty but
        // non-NULL text slice does not count as collapsed.
        return openBracket != Attribute.NULL && text == Attribute.NULL && closeBracket != Attribute.NULL;
    }

    public boolean isTextEmpty() {
        return text == Attribute.NULL;
    }

    @Override
    public Attribute getReference() {
        return reference;
    }

    public Attribute getText() {
        return text;
    }

    public void setDefined(final boolean defined) {
        this.defined = defined;
    }

    public void setReference(final Attribute reference) {
        this.reference = reference;
    }

    @Override
    public boolean isDefined() {
        return defined;
    }

    @Override
    public boolean isTentative() {
        return !defined;
    }

    public void parseReference(final Attribute reference) {
        final Attribute contents = reference;
        final int iMax = contents.length();
        // A leading '!' makes the prefix two characters, otherwise one, and the last character is
        // always the suffix. For example, a 7-character slice starting with '!' gives p=2: prefix
        // 0-2, reference 2-6 trimmed, suffix 6-7. The slice needs more than p characters.
        final int p = contents.charAt(0) == '!' ? 2 : 1;
        this.prefix = contents.subSequence(0, p);
        this.reference = contents.subSequence(p, iMax - 1).trim();
        this.suffix = contents.subSequence(iMax - 1, iMax);
    }

    public void setSuffix(final Attribute suffix) {
        this.suffix = suffix;
    }

    public void setPrefix(final Attribute prefix) {
        this.prefix = prefix;
    }

    public void parseText(final Attribute text) {
        final Attribute contents = text;
        final int iMax = contents.length();
        // The first and last characters become the brackets and the middle is trimmed. For
        // example, a 5-character slice gives openBracket 0-1, text 1-4 and closeBracket 4-5. At
        // least two characters are expected.
        this.openBracket = contents.subSequence(0, 1);
        this.text = contents.subSequence(1, iMax - 1).trim();
        this.closeBracket = contents.subSequence(iMax - 1, iMax);
    }


    public void setCloseBracket(final Attribute closeBracket) {
        this.closeBracket = closeBracket;
    }

    @Override
    public void appendTo(final StringBuilder out) {
        // Each range is labelled "reference" or "text", in the same order as getSegments.
        if (isTextEmpty()) {
            AbstractElement.appendTextRange(out, prefix, reference, suffix, "reference");
            AbstractElement.appendTextRange(out, openBracket, text, closeBracket, "text");
        } else {
            AbstractElement.appendTextRange(out, openBracket, text, closeBracket, "text");
            AbstractElement.appendTextRange(out, prefix, reference, suffix, "reference");
        }
    }

    public void setOpenBracket(final Attribute openBracket) {
        this.openBracket = openBracket;
    }

    public void setText(final Attribute text) {
        this.text = text;
    }

}
