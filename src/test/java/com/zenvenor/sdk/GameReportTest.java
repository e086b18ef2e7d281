/*
 * Checks how the SDK class reports charges and role events from the values the game stores. Tests
 * read the calls recorded by MiCommplatform and the Operateed reports from the log. The setup
 * stores one role, server and uid that every test uses.
 */
package com.zenvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.TestGame;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import org.cocos2dx.lua.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class GameReportTest {
	/**
	 * The role text expected in submitRoleData logs; zoneId and zoneName repeat the server values.
	 */
	private static final String ROLE_DATA = "level=12 roleId=r-7 roleName=战神 serverId=s1 serverName=一区"
			+ " zoneId=s1 zoneName=一区";
	private ActivityController<AppActivity> app;

	@Before
	public void startGame() {
		app = TestGame.start();
		AFSDK.AF_SetValue("Game_Role_Name", "战神");
		AFSDK.AF_SetValue("Game_Role_Identityid", "r-7");
		AFSDK.AF_SetValue("Game_Role_Level", "12");
		AFSDK.AF_SetValue("Game_Role_Vip_Level", "3");
		AFSDK.AF_SetValue("Game_Role_Create_Date", "1700000000");
		AFSDK.AF_SetValue("Game_Role_Money", "88");
		AFSDK.AF_SetValue("Game_Role_Guild_Name", "龙门");
		AFSDK.AF_SetValue("Game_Server_Id", "s1");
		AFSDK.AF_SetValue("Game_Server_Name", "一区");
		AFSDK.AF_SetValue("Game_Sdk_Uid", "123456");
	}

	/** What the tag logged that starts with prefix. */
	private static List<String> logs(String tag, String prefix) {
		// Other lines logged under the same tag don't disturb the checks.
		return TestGame.logs(tag).stream().filter(m -> m.startsWith(prefix)).toList();
	}

	@Test
	public void chargeGoesToXiaomiBillingAndIsReportedToTheChannel() {
		AFSDK.AF_SetValue("Game_Charge_Cpid", "order-9");
		AFSDK.AF_SetValue("Game_Charge_Money", "30");
		AFSDK.AF_SetValue("Rate", "0.5");
		AFSDK.AF_SetValue("Game_Money_Name", "元宝");
		AFSDK.AF_SetValue("Game_Charge_Type", "1");

		AFSDK.AF_CallFunction("Fun_Charge", 11);
		String order = TestGame.logs("MiCommplatform").get(0);
		// cpUserInfo carries the server id, and the amount is Game_Charge_Money unchanged.
		assertTrue(order, order.startsWith("miUniPay cpOrderId=order-9 cpUserInfo=s1 amount=30 extra=Bundle[{"));
		for (String extra : new String[] {"balance=88", "vip=3", "lv=12", "partyName=龙门", "roleName=战神",
				"roleId=r-7", "serverName=一区"}) {
			assertTrue(extra, order.contains(extra));
		}
		// Charge type 1 converts by Rate, so 30 times 0.5 gives 15 units of the game money, and
		// 3000.0 is 30 times 100. With no pay code set, the test expects the payment to end as
		// fail.
		assertEquals("Payment s1,一区,战神,r-7,order-9,元宝,15,3000.0,15元宝,order-9,fail", logs("Operateed", "Payment").get(0));

		// Code 0 makes the next payment succeed.
		MiCommplatform.getInstance().setNextPayCode(0);
		AFSDK.AF_CallFunction("Fun_Charge", 11);
		assertEquals("Payment s1,一区,战神,r-7,order-9,元宝,15,3000.0,15元宝,order-9,success", logs("Operateed", "Payment").get(1));

		AFSDK.AF_SetValue("Game_Charge_Type", "2");
		MiCommplatform.getInstance().setNextPayCode(0);
		AFSDK.AF_CallFunction("Fun_Charge", 11);
		// Type 2 reports one fixed item instead of game money converted by Rate.
		assertEquals("Payment s1,一区,战神,r-7,order-9,活动礼包,1,3000.0,30活动礼包,order-9,success", logs("Operateed", "Payment").get(2));
	}

	@Test
	public void enteringTheGameAndCreatingARoleReportTheRole() {
		for (String function : new String[] {"Fun_OnEnterGame", "Fun_OnRoleCreate"}) {
			AFSDK.AF_CallFunction(function, 12);
		}
		List<String> reports = logs("Operateed", "roleInfo1");
		assertEquals(2, reports.size());
		assertEquals("roleInfo1 s1,一区,战神,r-7,12,3,1700000000", reports.get(1));
		// One role submission per event, both with the same role text.
		assertEquals(List.of("submitRoleData " + ROLE_DATA, "submitRoleData " + ROLE_DATA),
				TestGame.logs("MiCommplatform"));

		AFSDK.AF_SetValue("Game_Role_Name", "部队战士");
		AFSDK.AF_CallFunction("Fun_OnEnterGame", 12);
		AFSDK.AF_CallFunction("Fun_OnRoleCreate", 12);
		// After the first enter and create, further calls report nothing, even with a new role
		// name.
		assertEquals(2, TestGame.logs("MiCommplatform").size());
		assertEquals(2, logs("Operateed", "roleInfo1").size());
	}

	@Test
	public void levelUpReportsOnlyToXiaomi() {
		AFSDK.AF_SetValue("Game_Role_Level", "13");
		AFSDK.AF_CallFunction("Fun_OnRoleLevelUp", 13);
		assertEquals(List.of("submitRoleData " + ROLE_DATA.replace("level=12", "level=13")),
				TestGame.logs("MiCommplatform"));
		// A level up only submits role data and makes no roleInfo1 report.
		assertTrue(logs("Operateed", "roleInfo1").isEmpty());
	}

	@Test
	public void userCenterIsNotSupported() {
		AFSDK.AF_CallFunction("Fun_EnterUserCenter", 14);
		// The user center only shows this toast.
		assertEquals("暂不支持个人中心", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void destroyingTheGameRunsItsDestroyHook() {
		app.destroy();
		// The hook maps Fun_Android_On_Destroy to SDK_OnDestroy. Having no failed log means the
		// method was found and ran without throwing.
		assertEquals(List.of("AF_CallFunction Fun_Android_On_Destroy -> SDK_OnDestroy"), logs("AFSDK", "AF_CallFunction"));
		assertTrue(TestGame.logs("AFSDK").stream().noneMatch(m -> m.contains("failed")));
	}
}
