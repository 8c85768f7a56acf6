/*
 * Fluent builder for an HTTP 200 response whose body is a map: ok() sets success to true,
 * totalPaginas and root add entries, and build wraps the map.
 */
package com.dalbelor.messages;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

public class MessageBuilderDefault {
	
	/**
	 * LinkedHashMap keeps insertion order, so success always comes first; setting a key again
	 * overwrites its value.
	 */
	private Map<String, Object> mensagem = new LinkedHashMap<String, Object>();
	
	public static MessageBuilderDefault ok() {
		MessageBuilderDefault builder = new MessageBuilderDefault();
		builder.mensagem.put("success", true);
		return builder;
	}
	
	public MessageBuilderDefault totalPaginas(Long totalPaginas) {
		mensagem.put("totalPaginas", totalPaginas);
		return this;
	}
	
	public MessageBuilderDefault root(Object root) {
		mensagem.put("root", root);
		return this;
	}
	
	public Response build() {
		return Response.ok(mensagem).build();
	}
}
