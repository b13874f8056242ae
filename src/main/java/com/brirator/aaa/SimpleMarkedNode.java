/*
 * An inline element holding an opening marker, inner text and closing marker as SourceText, each
 * defaulting to SourceText.NULL. getMarkers returns a new array in that order. appendTo passes the
 * three pieces to appendToSb under the label "text".
 */
package com.brirator.aaa;

public class SimpleMarkedNode extends AbstractElement implements DelimitedElement {
  protected SourceText openingMarker = SourceText.NULL;
  protected SourceText text = SourceText.NULL;
  protected SourceText closingMarker = SourceText.NULL;

  @Override
  public SourceText[] getMarkers() {
    return new SourceText[] {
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

  // @formatter:off
  public SimpleMarkedNode(SourceText element, SourceText openingMarker, SourceText text, SourceText closingMarker) { super(element); this.openingMarker = openingMarker; this.text = text; this.closingMarker = closingMarker; }
  /**
   * Unlike the four-argument form, this constructor passes no element to the superclass. The
   * node's own span is left to AbstractElement's no-argument constructor and is not derived from
   * the markers.
   */
  public SimpleMarkedNode(SourceText openingMarker, SourceText text, SourceText closingMarker) { this.openingMarker = openingMarker; this.text = text; this.closingMarker = closingMarker; }
  // @formatter:on
}
