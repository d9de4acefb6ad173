/*
 * Base for the SAX parsers: it collects element text into a shared StringBuilder and holds the
 * ResponseMessage that subclasses fill.
 */
package com.obdera.jianshe.bbs.net;

import org.xml.sax.helpers.DefaultHandler;

/**
 * BbsService的解析器基类: 元素文字累积在text中, 结果写入responseMessage.
 */
public class SaxHandler extends DefaultHandler {
	protected StringBuilder text = new StringBuilder();
	protected ResponseMessage responseMessage;

	public SaxHandler(ResponseMessage responseMessage) {
		this.responseMessage = responseMessage;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text across several calls, so the text is appended. Nothing
		// here clears it, so subclasses must reset it between elements.
		text.append(ch, start, length);
	}
}
