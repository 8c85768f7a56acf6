/*
 * Stand-in para com.intersys.objects.StatusCode, do binding Java do InterSystems Cache, que nenhum
 * repositorio serve: guarda apenas o codigo de status devolvido por um metodo de classe (0 = sucesso).
 */
package com.intersys.objects;

import java.io.Serializable;

public class StatusCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;

	public StatusCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
