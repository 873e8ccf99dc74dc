/*
 * Checks what start-up records: the operator name for the SIM code, the package name and version,
 * and the AppConfig preference from the server. A second test shows the config still arrives from
 * the slave when the master cannot be reached.
 */
package net.ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.ralrovo.iap_pay.Keys;

import org.json.JSONObject;
import org.junit.Test;

/** The start. */
public class MainTabActivityTest extends AppTestBase {

	@Test
	public void startKeepsDeviceFactsAndAppConfig() throws Exception {
		MainTabActivity app = startApp("46003");
		// AppConfig is written after a network reply, so the test waits for it before reading
		// Keys.
		waitFor(() -> !Keys.Get_Preference(app, "AppConfig").isEmpty());

		assertEquals("电信", Keys.Operater);
		assertEquals("com.valvitra.mm_theft", Keys.PK_Name);
		assertEquals("1.2.0", Keys.PK_Version);
		JSONObject conf = new JSONObject(Keys.Get_Preference(app, "AppConfig"));
		assertEquals(0, conf.getInt("ReturnCode"));
		assertTrue(conf.getString("DTS_Product").contains("\"OpCode\":10000"));
		assertTrue(app.findViewById(com.valvitra.mm_theft.R.id.goods_listView).isShown());
	}

	@Test
	public void failingMasterFallsBackToSlave() throws Exception {
		// Every master request fails, so the V380_Demo content can only have come through the
		// slave address.
		Keys.Master_Server = CLOSED;
		MainTabActivity app = startApp();
		waitFor(() -> !Keys.Get_Preference(app, "AppConfig").isEmpty());
		assertTrue(Keys.Get_Preference(app, "AppConfig").contains("V380_Demo"));
	}
}
