/*
 * An inline element made of three SourceText pieces: an opening marker, inner text and a closing
 * marker. They are set through the setters or the three-argument constructor. getMarkers returns
 * them in that order, and appendTo passes them to the inherited appendToSb under the label "text".
 */
package com.brirator.aaa;

public class DelimitedNode extends AbstractElement implements DelimitedElement, DecorationExcluded, LinkDecorationExcluded {
  /**
   * Defaulting to SourceText.NULL rather than null means the getters return a usable value until a
   * setter stores something else.
   */
  protected SourceText openingMarker = SourceText.NULL;
  protected SourceText text = SourceText.NULL;
  protected SourceText closingMarker = SourceText.NULL;

  @Override
  public SourceText[] getMarkers() {
    // A new array is built on each call, so changing its slots does not change the node's fields.
    return new SourceText[]{
            openingMarker, text, closingMarker
    };
  }

  @Override
  public SourceText getClosingMarker() {
    return closingMarker;
  }

  @Override
  public SourceText getOpeningMarker() {
    return openingMarker;
  }

  @Override
  public SourceText getText() {
    return text;
  }

  @Override
  public void appendTo(StringBuilder sb) {
    appendToSb(sb, openingMarker, text, closingMarker, "text");
  }

  @Override
  public void setClosingMarker(SourceText closingMarker) {
    this.closingMarker = closingMarker;
  }

  @Override
  public void setOpeningMarker(SourceText openingMarker) {
    this.openingMarker = openingMarker;
  }

  @Override
  public void setText(SourceText text) {
    this.text = text;
  }

  public DelimitedNode() {
  }

  public DelimitedNode(SourceText element, String source) {
    super(element);
  }

  public DelimitedNode(SourceText element) {
    super(element);
  }

  /**
   * Spans from the start of the opening marker to the end of the closing marker.
   */
  public DelimitedNode(SourceText openingMarker, SourceText text, SourceText closingMarker) {
    // Example: an opening marker at offsets 4 to 6 and a closing marker at 14 to 16 give the
    // element the span 4 to 16. The markers are assigned after super, so the span depends only on
    // the arguments.
    super(openingMarker.baseSubSequence(openingMarker.getStartOffset(), closingMarker.getEndOffset()));
    this.openingMarker = openingMarker;
    this.text = text;
    this.closingMarker = closingMarker;
  }
}
