/*
 * Declares the calls the LAN web server makes into the app. Most take the request's text and
 * answer at once with a ReturnData. getEBookChapterText and netSource instead deliver their result
 * later through a RequestCallback, getEBookSource hands back an open file stream, and saveFile
 * takes a WebServicerBookEvent rather than text.
 */
package com.dalvorio.source.service.web;

import com.dalvorio.source.service.web.event.WebServicerBookEvent;
import com.dalvorio.source.service.web.utils.ReturnData;

import java.io.FileInputStream;

/**
 * What the LAN web server (HttpServer) asks of the app; ActivityMain implements it and
 * WebService.getServiceControll() hands it to the server.
 */
public interface ServiceControll {

    ReturnData addShelf(String name);

    ReturnData batch(String action, String parames, String sourceUrls);

    ReturnData delFile(String json);

    ReturnData delSource(String bookSourceUrl);

    ReturnData editor(String source);

    ReturnData enableBookSource(String str);

    ReturnData getBookSource();

    ReturnData getChapterList(String data);

    ReturnData getDevices();

    void getEBookChapterText(String path, int index, RequestCallback callback);

    FileInputStream getEBookSource(String path, String fn);

    ReturnData moveBook(String books, String shelfId);

    void netSource(String url, RequestCallback callback);

    ReturnData saveFile(WebServicerBookEvent event);

    ReturnData shelfBook();
}
