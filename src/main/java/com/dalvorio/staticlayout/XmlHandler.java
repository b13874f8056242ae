/*
 * Callbacks a parser calls for the document's start and end, its elements, its character data and
 * namespace changes, plus queries that set namespace handling, attribute caching and external DTDs
 * and entities.
 */
package com.dalvorio.staticlayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

interface XmlHandler
{
    void characterDataHandler(char[] data, int start, int length);
    void characterDataHandlerFinal(char[] data, int start, int length);

    void namespaceMapChangedHandler(Map<String, String> prefixToUriMap);
    
    void startDocumentHandler();    

    void endDocumentHandler();    

    boolean processNamespaces();

    boolean dontCacheAttributeValues();
    
    List<String> externalDTDs();
    
    void addExternalEntities(HashMap<String, char[]> inputMap);

	boolean startElementHandler(String name, Attributes attrs);
	boolean endElementHandler(String name);
}
