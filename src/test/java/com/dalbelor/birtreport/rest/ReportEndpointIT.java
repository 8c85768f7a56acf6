/*
 * Integration test that inserts fragment rows over JDBC, posts form requests to the report jobs
 * html, pdf and remove, and checks their responses. Each test instance gets a random sessionId and
 * a nanoTime-based idRelatorio, so rows from different tests do not mix. post adds these, the
 * namespace and the design file to every form. Responses are read as ISO-8859-1, where each byte
 * maps to one char, so the PDF bytes can be recovered and the JSON can be decoded again as UTF-8.
 */
package com.dalbelor.birtreport.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;

/***
 * Os jobs do servico contra o WAR no WildFly que o build inicia e o stand-in PostgreSQL do Cache.
 */
public class ReportEndpointIT {
	
	/**
	 * The job name is appended to this base URL.
	 */
	private static final String REST = "http://localhost:8080/dalbelor_webapp/rest/report/";
	
	private static final String NAMESPACE = "TESTE";
	
	private final String sessionId = UUID.randomUUID().toString();
	
	private final String idRelatorio = "R" + System.nanoTime();
	
	@Test
	public void htmlDaPaginaUmEPaginaDoDocumentoGuardado() throws Exception {
		inserir(1, 1, 0, "CLIENTE");
		inserir(1, 1, 30, "TOTAL");
		inserir(2, 1, 10, "SEGUNDA");
		
		JsonObject pagina1 = json(post("html", "page=1&createDocument=true"));
		assertEquals(2, pagina1.getJsonNumber("totalPaginas").longValue());
		String html = html(pagina1);
		assertTrue(html, html.contains("CLIENTE" + " ".repeat(23) + "TOTAL"));
		assertFalse(html, html.contains("SEGUNDA"));
		
		// a pagina 2 vem do documento guardado, sem rodar de novo o data set
		remover();
		JsonObject pagina2 = json(post("html", "page=2&createDocument=false"));
		assertEquals(2, pagina2.getJsonNumber("totalPaginas").longValue());
		html = html(pagina2);
		// SEGUNDA is at column 10, so ten spaces follow the closing > of the tag around it.
		assertTrue(html, html.contains(">" + " ".repeat(10) + "SEGUNDA"));
		assertFalse(html, html.contains("CLIENTE"));
	}
	
	@Test
	public void pdfDoRelatorioInteiro() throws Exception {
		inserir(1, 1, 0, "PRIMEIRA");
		inserir(2, 1, 0, "SEGUNDA");
		
		HttpResponse<String> resposta = post("pdf", "createDocument=true");
		assertEquals(200, resposta.statusCode());
		// Compared character for character, including the space before =.
		assertEquals("attachment; filename =Relatorio.pdf", resposta.headers().firstValue("content-disposition").get());
		assertTrue(resposta.body().startsWith("%PDF"));
		// Encoding the body back with ISO-8859-1 restores the exact bytes received, which PDFBox
		// then loads.
		try (PDDocument pdf = PDDocument.load(resposta.body().getBytes(StandardCharsets.ISO_8859_1))) {
			assertEquals(2, pdf.getNumberOfPages());
		}
	}
	
	@Test
	public void removeOsFragmentosDeUmRelatorioGerado() throws Exception {
		inserir(1, 1, 0, "REMOVER");
		post("html", "page=1&createDocument=true");
		
		// The test expects remove to answer true when it deleted fragments, to leave no rows, and
		// to answer false when there is nothing left to delete.
		assertEquals("true", post("remove", "").body());
		assertEquals(0, remover());
		assertEquals("false", post("remove", "").body());
	}
	
	@Test
	public void htmlDeDesenhoInexistenteDaErro() throws Exception {
		// An explicit reportFile stops post from adding the default one; a missing design must
		// give 500 with no success flag in the body.
		HttpResponse<String> resposta = post("html", "page=1&createDocument=true&reportFile=/nao/existe.rptdesign");
		assertEquals(500, resposta.statusCode());
		assertFalse(resposta.body(), resposta.body().contains("success"));
	}
	
	private HttpResponse<String> post(String job, String form) throws Exception {
		// Without its own reportFile, a form gets the path from the relatorio system property,
		// URL-encoded.
		if (!form.contains("reportFile="))
			form += "&reportFile=" + URLEncoder.encode(System.getProperty("relatorio"), StandardCharsets.UTF_8);
		form += "&sessionId=" + sessionId + "&dbNameSpace=" + NAMESPACE + "&idRelatorio=" + idRelatorio;
		HttpRequest request = HttpRequest.newBuilder(URI.create(REST + job))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}
	
	private JsonObject json(HttpResponse<String> resposta) {
		// Turns the string back into its raw bytes and decodes them as UTF-8, the JSON body's
		// charset.
		String body = new String(resposta.body().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		return Json.createReader(new StringReader(body)).readObject();
	}
	
	// o html da pagina com os espacos sem quebra como espacos, para contar as colunas
	private String html(JsonObject resposta) {
		// Covers both the numeric entity and the literal U+00A0 character.
		return resposta.getJsonObject("root").getString("html").replace("&#xa0;", " ").replace('\u00a0', ' ');
	}
	
	private Connection conexao() throws Exception {
		// URL and credentials come from the cache.url, cache.user and cache.password system
		// properties.
		return DriverManager.getConnection(System.getProperty("cache.url"), System.getProperty("cache.user"),
				System.getProperty("cache.password"));
	}
	
	private void inserir(int pagina, int linha, int coluna, String texto) throws Exception {
		// Font is fixed at '10'; namespace, session and report id match what post sends, so the
		// endpoint finds these rows.
		try (Connection con = conexao(); PreparedStatement ps = con.prepareStatement(
				"INSERT INTO utils.fragmento (namespace, sessionid, relatorio, pagina, linha, coluna, fonte, texto) VALUES (?, ?, ?, ?, ?, ?, '10', ?)")) {
			ps.setString(1, NAMESPACE);
			ps.setString(2, sessionId);
			ps.setString(3, idRelatorio);
			ps.setInt(4, pagina);
			ps.setInt(5, linha);
			ps.setInt(6, coluna);
			ps.setString(7, texto);
			ps.executeUpdate();
		}
	}
	
	// apaga os fragmentos que restam do relatorio e diz quantos eram
	private int remover() throws Exception {
		try (Connection con = conexao(); PreparedStatement ps = con.prepareStatement(
				"DELETE FROM utils.fragmento WHERE namespace = ? AND sessionid = ? AND relatorio = ?")) {
			ps.setString(1, NAMESPACE);
			ps.setString(2, sessionId);
			ps.setString(3, idRelatorio);
			// Returns the deleted row count from executeUpdate; the remove test expects 0 after
			// the endpoint has deleted them.
			return ps.executeUpdate();
		}
	}
}
