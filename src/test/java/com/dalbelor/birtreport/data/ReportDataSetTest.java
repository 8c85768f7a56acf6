package com.dalbelor.birtreport.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ReportDataSetTest {

	// Fora do servidor (designer do BIRT) nao ha contexto de nomes: o data set devolve os dados de exemplo
	@Test
	public void openSemContextoDeNomesDevolveOsDadosDeExemplo() throws Exception {
		ReportDataSet dataSet = new ReportDataSet();
		dataSet.open(new HashMap<Object, String>(), null);
		
		List<String> linhas = new ArrayList<String>();
		ReportDataSource linha;
		while ((linha = (ReportDataSource) dataSet.next()) != null) {
			assertEquals("teste1", linha.getRelatorio());
			linhas.add(linha.getLinha() + ":" + linha.getColuna() + ":" + linha.getHtml());
		}
		dataSet.close();
		
		assertEquals(Arrays.asList("1:0:teste1", "10:40:linha 10, col40", "20:10:linha 20, col10", "9:10:linha 09", "8:10:20.00"), linhas);
	}
}
