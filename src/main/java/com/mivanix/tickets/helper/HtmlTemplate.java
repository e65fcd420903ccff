package com.mivanix.tickets.helper;

/**
 * The page a ticket's description rows are shown in: the text direction, the app's font (assets/font/NAME.ttf) and
 * its size in pixels, around the body's HTML.
 */
public class HtmlTemplate {

    public static String wrap(String dir, String fontName, String bodyHtml, String fontSize) {
        String align = dir.equals("ltr") ? "left" : "right";
        return "<!DOCTYPE html><html dir=\"" + dir + "\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>"
                + "@font-face{font-family:'" + fontName + "';src:url('file:///android_asset/font/" + fontName + ".ttf');}"
                + "body{direction:" + dir + ";text-align:" + align + ";font-family:'" + fontName + "';font-size:" + fontSize
                + "px;margin:0;padding:0;word-wrap:break-word;}"
                + "img{max-width:100%;}"
                + "</style></head><body>" + bodyHtml + "</body></html>";
    }
}
