package com.adventnet.wms.nioclient.http;

/**
 * The multipart data of a response, as HttpResponse holds it. Nothing fills it yet.
 */
public class Multipart {
}
