/*
 * Reply wrapper that adds one content string to the SimpleResult fields.
 */
package com.altevo.network.result;

/**
 * Reply of page: content is an HTML fragment, rendered with Html.fromHtml.
 */
public class ContentResult extends SimpleResult {

    private String content;

    public String getContent() {
        return content;
    }
}
