/*
 * Drives a home page tab container. It remembers the user's last chosen home tab and decides
 * whether the xhai_lingee tab is shown. For that tab it either loads an iframe with a
 * single-sign-on URL or shows a tips panel. Tab selection and data binding both call
 * canDisplayLingee and the privacy-agreement check. If the agreement is unsigned, an event from
 * the tips control opens a modal signing form, and its close callback loads the frame. The frame
 * is set at most once per page, guarded by a page-cache flag, and its URL carries a one-time code
 * kept in the login cache for 300 seconds.
 */
package kd.sys.xhportal.formplugin.portal;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.permission.model.AdminType;
import kd.bos.portal.privacy.IPrivacyStatementService;
import kd.bos.portal.privacy.impl.PrivacyStatementServiceImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.parameter.UserParamterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 灵纪数字人数字员工主页
 */
 public class XhLingjiAiHomePlugin extends AbstractFormPlugin   implements TabSelectListener  {
	/**
	 * Key of the tab container, and also the user-parameter key under which the last selected home
	 * tab is saved.
	 */
	public static final String TABAP = "tabap";
	//系统页签参数
	public static final String XH_HOME_PAGE = "xh_home_page";
	/**
	 * Action id that links the modal signing form's close callback back to closedCallBack.
	 */
	public static final String PRIVACY_POLICY = "PrivacyPolicy";

	//灵纪number
	public static final String XHAI_LINGEE = "xhai_lingee";

	public static final String IFRAME_LINGEE = "xhiframelingee";

	/**
	 * System property that overrides the SSO landing address; it is read through getProperty, so a
	 * tenant-prefixed value wins over a global one.
	 */
	private static final String LINGEE_SSO_URL_KEY = "lingee_sso_url";
	private static final String LINGEE_SSO_URL_DEFAULT = "https://app.lingee.com/auth/erp-sso/landing";
	/**
	 * Page-cache key; the value "1" means setLingeeFrame has already run for this page.
	 */
	static final private String LINGEE_URL_SET_KEY = "currentlingeeUrlSet";

	/**
	 * Keys of the two custom controls; customEvent compares the event key against these to route
	 * events.
	 */
	public static final String CUSTOM_CTL_LINGEE_TIPS = "xhlingee_tips";
	public static final String CUSTOM_CTL_LINGEE = "xh_lingee_center";
	/**
	 * User parameter that holds "1" once the new-user guide has been shown.
	 */
	public static final String LINGEE_GUIDE_SHOWED = "LingeeNewGuideShowed";


	/**
	 * Only these tab keys are saved as the user's home tab; selecting any other tab leaves the
	 * saved value unchanged.
	 */
	private static final List<String> HOMETAB_LIST = Arrays.asList(XHAI_LINGEE,"tabpageap");

	private static final Log logger = LogFactory.getLog(XhLingjiAiHomePlugin.class);

	/**
	 * One instance per plugin; generateAuthorizationCode stores one-time codes through it.
	 */
	private LoginCacheService cacheService = new LoginCacheService();


	@Override
	public void registerListener(EventObject e) {
		// Without this registration tabSelected is never called; the TABAP control is expected to
		// exist on the form.
		super.registerListener(e);
		Tab tab = this.getView().getControl(TABAP);
		tab.addTabSelectListener(this);
	}



	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// For the xhai_lingee tab, one of three states is chosen: no tenant id gives tips with
		// textType 2; a tenant id without a signed agreement gives tips with textType 1; a signed
		// agreement shows the frame panel and loads the frame.
		String tabKey = tabSelectEvent.getTabKey();
		if (HOMETAB_LIST.contains(tabKey)){
			UserParamterServiceHelper.saveUserCustParameter(RequestContext.get().getCurrUserId(),XH_HOME_PAGE, TABAP, tabKey);
		}
		if (XHAI_LINGEE.equals(tabKey)) {
			//判断是否启用灵纪共用参数
			boolean isLingeeShow = canDisplayLingee();
			if (isLingeeShow)  {
				String lingeeTId = "";
				// Parse failures are logged and swallowed, which leaves lingeeTId empty and leads
				// to the textType 2 tips.
				String hostProp = getProperty("mcp_hostprop");
				if(StringUtils.isNotEmpty(hostProp)) {
					try {
						JSONObject hostPropJson = JSONObject.parseObject(hostProp);
						lingeeTId = hostPropJson.getString("host_instance_id");
						logger.info("tabSelected get mcp_hostprop hostProp: " + hostProp);
					}catch (Exception be) {
						logger.error("tabSelected parse mcp_hostprop error", be);
					}
				}
				if (StringUtils.isEmpty(lingeeTId)) {
					//灵纪租户ID为空
					boolean isadmin = (RequestContext.get().getCurrUserId()+"").equals(AdminType.Administrator.toString());
					// xhflexpanelap55 holds the tips and xhflexpanelap33 holds the frame; they are
					// always toggled as a pair so that only one is visible.
					getView().setVisible(true,"xhflexpanelap55");
					getView().setVisible(false,"xhflexpanelap33");
					CustomControl customControl = getControl(CUSTOM_CTL_LINGEE_TIPS);
					if (customControl!=null) {
						JSONObject data = new JSONObject();
						data.put("dataType", "init");
						data.put("isAdminstrator", isadmin);
						data.put("textType", 2);
						data.put("showBottomManualBtn",false);
						data.put("showActivatedBtn",false);
						// "v" carries the current time, so payloads sent at different moments
						// never carry equal data.
						data.put("v", System.currentTimeMillis());
						customControl.setData(data);
					}
				}else {
					//再判断灵纪系统管理员是否已经启用，如果已经启用就打开灵纪iframe,否则显示灵纪说明面板
					boolean hasSignedPrivacy = hasLingeeAdminSignedPrivacyAgreement();
					if (!hasSignedPrivacy) {
						getView().setVisible(true,"xhflexpanelap55");
						getView().setVisible(false,"xhflexpanelap33");
						CustomControl customControl = this.getControl(CUSTOM_CTL_LINGEE_TIPS);
						JSONObject data = new JSONObject();
						data.put("dataType", "init");
						data.put("isAdminstrator", false);
						data.put("textType", 1);
						data.put("showBottomManualBtn",false);
						data.put("showActivatedBtn",false);
						data.put("v", System.currentTimeMillis());
						// Only the administrator gets the activate button, and pressing it raises
						// the activateLingee event handled in customEvent.
						if ((RequestContext.get().getCurrUserId()+"").equals(AdminType.Administrator.toString())) {
							data.put("isAdminstrator", true);
							data.put("showActivatedBtn", true);
						}

						customControl.setData(data);
					}else {
						getView().setVisible(true,"xhflexpanelap33");
						getView().setVisible(false,"xhflexpanelap55");
						setLingeeFrame();
					}
				}
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The return data must be a Map whose "success" parses as true, for example "true" or
		// "TRUE"; any other value leaves the panels untouched.
		if (PRIVACY_POLICY.equals(actionId)) {
			if (!(e.getReturnData() instanceof Map)){
				return;
			}
			if (Boolean.parseBoolean((String)  ((Map) e.getReturnData()).get("success"))){
				getView().setVisible(true, "xhflexpanelap33");
				getView().setVisible(false, "xhflexpanelap55");
				setLingeeFrame();
			}
		}
	}

	/**
	 * 绑定数据后处理
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String tabap = UserParamterServiceHelper.getUserCustParameter(RequestContext.get().getCurrUserId(),XH_HOME_PAGE, TABAP);
		// A null saved tab means the user has never picked a tab, and this is treated as a first
		// visit.
		boolean isfirst = tabap == null;
		//判断是否启用灵纪共用参数
		boolean isLingeeShow = canDisplayLingee();
		//是否系统管理员
		boolean isadmin = (RequestContext.get().getCurrUserId() + "").equals(AdminType.Administrator.toString());
		if (isLingeeShow) {
			//检查灵纪是否签署过隐私协议
			boolean hasSignedPrivacy = hasLingeeAdminSignedPrivacyAgreement();
			String lingeeGuide = UserParamterServiceHelper.getUserCustParameter(RequestContext.get().getCurrUserId(), XH_HOME_PAGE, LINGEE_GUIDE_SHOWED);
			// The guide appears only for a signed non-administrator or an unsigned administrator,
			// and only until the flag is "1"; a signed administrator never sees it.
			if (!"1".equals(lingeeGuide) && ((hasSignedPrivacy && !isadmin) || (!hasSignedPrivacy && isadmin))) {
				//出现新手提示界面
				CustomControl customControl = getControl(CUSTOM_CTL_LINGEE);
				if (customControl != null) {
					JSONObject data = new JSONObject();
					data.put("dataType", "guideVisible");
					data.put("isAdmin", isadmin);
					data.put("guideVisible", true);
					data.put("v", System.currentTimeMillis());
					customControl.setData(data);
				}
				//标记新手提示已经显示过
				UserParamterServiceHelper.saveUserCustParameter(RequestContext.get().getCurrUserId(), XH_HOME_PAGE, LINGEE_GUIDE_SHOWED, "1");
			}

			Map<String, Object> iconMap = new HashMap<>();
			iconMap.put("icon", "kdfont kdfont-jindielingji1 kdfont-jindielingji1-tabmainconsle");
			this.getView().updateControlMetadata(XHAI_LINGEE, iconMap);
		} else {
			//隐藏灵纪tab页
			this.getView().setVisible(false,XHAI_LINGEE);
            //灵纪未启用时不激活灵纪页签
			if (XHAI_LINGEE.equals(tabap)){
				tabap = "";
			}
		}
		// Runs after the hide branch, so on a first visit the xhai_lingee tab becomes the default
		// only when it is shown.
		if (isfirst && isLingeeShow) {
			tabap = XHAI_LINGEE;
		}
		Tab tab = this.getView().getControl(TABAP);
		String code = (String)getView().getFormShowParameter().getCustomParam("code");
		// When a "code" custom parameter is present, no tab is activated here.
		if (StringUtils.isEmpty(code)){
			tab.activeTab(StringUtils.isEmpty(tabap)?"":tabap);
		}


	}


	@Override
	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		String eventName = e.getEventName();


		if (CUSTOM_CTL_LINGEE_TIPS.equals(key)) {
			if ("activateLingee".equals(eventName)) {
				//启用灵纪，打开隐私协议签署
				showLingeePrivacyPolicy();
			}
		}else if(CUSTOM_CTL_LINGEE.equals(key)){
			if ("goto".equals(eventName)) {
				// The tab is activated only when the saved tab is not already xhai_lingee.
				String tabap = UserParamterServiceHelper.getUserCustParameter(RequestContext.get().getCurrUserId(), XH_HOME_PAGE, TABAP);
				if (!XHAI_LINGEE.equals(tabap)) {
					Tab tab = this.getView().getControl(TABAP);
					tab.activeTab(XHAI_LINGEE);
				}
			}else if ("viewManual".equals(eventName)){
				//打开灵纪数字员工的用户手册
				this.getView().openUrl("https://club.kdcloud.com/knowledge/specialDetail/862650037874847232?productLineId=2&lang=zh-CN");
			}
		}
	}

	/**
	 * 判断是否启用灵纪共用参数
	 */
	private boolean canDisplayLingee() {
		//公共参数设置的启用参数
		String enableLingeeCob =  String.valueOf(SystemParamServiceHelper.loadPublicParameterFromCache("enablelingeecob"));
		//优先级：公共参数开启 > 公共参数关闭 > 系统属性enablelingee
		if ("1".equals(enableLingeeCob)) {
			return true;
		} else if ("2".equals(enableLingeeCob)) {
			return false;
		}
		// Any value other than "1" or "2", including "null" from String.valueOf on a missing
		// parameter, falls through to this property; Boolean.parseBoolean accepts only "true" in
		// any case, so "yes" gives false.
		String value = getProperty("enablelingee");
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * 检查灵纪管理员是否签订协议
	 */
	private boolean hasLingeeAdminSignedPrivacyAgreement() {
		// A missing needToSign entry counts as signed; otherwise the result is its negation, so
		// "false" gives true.
		List<String> privacyTypes = Collections.singletonList("5");
		IPrivacyStatementService privacyStatementService = new PrivacyStatementServiceImpl();
		Map<String,Object> map = privacyStatementService.checkNeedSignPrivacy(privacyTypes);
		Object needToSignObj = map.get("needToSign");
		if (needToSignObj==null) {
			return true;
		}
		return !Boolean.parseBoolean(needToSignObj.toString());
	}

	/**
	 * Opens the signing form only when needToSign is present and true. The form id, privacy ids
	 * and types all come from that same response. The form is modal, with the PRIVACY_POLICY
	 * callback.
	 */
	private void showLingeePrivacyPolicy() {

		List<String> privacyTypes = Collections.singletonList("5");
		IPrivacyStatementService privacyStatementService = new PrivacyStatementServiceImpl();
		Map<String,Object> dataMap = privacyStatementService.checkNeedSignPrivacy(privacyTypes);
		Object needToSignObj = dataMap.get("needToSign");
		boolean needToSign;
		if (needToSignObj!=null){
			needToSign = Boolean.parseBoolean(needToSignObj.toString());
		}else {
			return;
		}
		if (!needToSign ) {
			return;
		}
		// 打开隐私策略签署界面
		String formId = (String)dataMap.get("formId");
		Object privacyIdList = dataMap.get("privacyIdList");
		Object privacyTypeList = dataMap.get("privacyTypeList");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setCustomParam("privacyTypes",privacyTypeList);
		showParameter.setCustomParam("privacyIds",privacyIdList);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this,PRIVACY_POLICY));
		getView().showForm(showParameter);

	}


	/**
	 * 设置灵纪界面
	 */
	private void setLingeeFrame() {
		// The flag is written on both the success and the fallback path, so a failed build is not
		// retried on the same page.
		if (!"1".equals(getView().getPageCache().get(LINGEE_URL_SET_KEY))) {
			getView().setVisible(true, "xhflexpanelap33");
			getView().setVisible(false, "xhflexpanelap55");
			Map<String,Object> buildResult = buildLingeeUrl();
			String lingeeUrl = buildResult.get("url")==null?"":String.valueOf(buildResult.get("url"));
			String lingeeid = buildResult.get("lingeeid")==null?"":String.valueOf(buildResult.get("lingeeid"));
			// URL 中含一次性授权码，不写入日志
			logger.info("buildLingeeUrl lingeeid:" + lingeeid);


			// An empty tenant id or URL, including the empty map returned after an exception in
			// buildLingeeUrl, falls back to the textType 2 tips.
			if (StringUtils.isEmpty(lingeeid) || StringUtils.isEmpty(lingeeUrl)) {
				getView().setVisible(true, "xhflexpanelap55");
				getView().setVisible(false, "xhflexpanelap33");
				boolean isadmin = (RequestContext.get().getCurrUserId()+"").equals(AdminType.Administrator.toString());
				CustomControl customControl = this.getControl(CUSTOM_CTL_LINGEE_TIPS);
				JSONObject  tipData = new JSONObject();
				tipData.put("dataType", "init");
				tipData.put("isAdminstrator", isadmin);
				tipData.put("textType", 2);
				tipData.put("showBottomManualBtn",false);
				tipData.put("showActivatedBtn",false);
				tipData.put("v", System.currentTimeMillis());
				customControl.setData(tipData);
			} else {
				IFrame iFrameLingee = this.getControl(IFRAME_LINGEE);
				iFrameLingee.setSrc(lingeeUrl);
			}
			getView().getPageCache().put(LINGEE_URL_SET_KEY, "1");
		}
	}



	/**
	 * Any exception is logged and leaves the map empty. The tenant id is read from mcp_hostprop
	 * the same way as in tabSelected.
	 */
	private Map<String,Object> buildLingeeUrl() {
		Map<String, Object> result = new HashMap<>(8);
		try {
			RequestContext ctx = RequestContext.get();
			String tenantId = ctx.getTenantId();
			Long currUserId = ctx.getCurrUserId();
			String accountId = ctx.getAccountId();
			String langId = ctx.getLang().name();


			String lingeeTId = "";
			String hostProp = getProperty("mcp_hostprop");

			if (StringUtils.isNotEmpty(hostProp)) {
				try {
					JSONObject hostPropJson = JSONObject.parseObject(hostProp);
					lingeeTId = hostPropJson.getString("host_instance_id");
					logger.info("buildLingeeUrl get mcp_hostprop hostProp: " + hostProp);
				} catch (Exception e) {
					logger.error("buildLingeeUrl parse mcp_hostprop error, tenantId:" + tenantId, e);
				}
			}

			//生成一次性授权码
			Map<String, Object> authResult = generateAuthorizationCode(String.valueOf(currUserId), accountId);
			// The code is sent only when errorCode is "0"; otherwise an empty code parameter is
			// appended.
			String code = "0".equals(authResult.get("errorCode")) ? (String) authResult.get("code") : "";

			String username = "";
			String trueName = "";

			try {
				// A failed user lookup leaves username and trueName empty instead of aborting the
				// URL.
				DynamicObject user = UserServiceHelper.getUserInfoByID(currUserId, "username,name,number,phone");
				if (user != null) {
					username = user.getString("username");
					trueName = user.getString("name");
				}
			} catch (Exception ue) {
				logger.error("buildLingeeUrl user Exception", ue);
			}

			// URL encode parameters
			StringBuilder sb = new StringBuilder(getLingeeSsoUrl());
			// Each value is URL-encoded, so a space becomes "+". erpType is fixed, and language is
			// the enum name, appended unencoded.
			sb.append("?lingeeTId=").append(encodeUrlParam(lingeeTId))
					.append("&dataCenterId=").append(encodeUrlParam(accountId))
					.append("&erpUserId=").append(encodeUrlParam(String.valueOf(currUserId)))
					.append("&code=").append(encodeUrlParam(code))
					.append("&erpTenantId=").append(encodeUrlParam(tenantId))
					.append("&erpAccountId=").append(encodeUrlParam(accountId))
					.append("&erpType=XH")
					.append("&username=").append(encodeUrlParam(username))
					.append("&trueName=").append(encodeUrlParam(trueName))
					.append("&language=").append(langId);

			result.put("url", sb.toString());
			result.put("lingeeid", lingeeTId);
		} catch (Exception e) {
			logger.error("buildLingeeUrl error", e);
		}
		return result;
	}

	private String getLingeeSsoUrl() {
		// An empty property falls back to the built-in landing address.
		String url = getProperty(LINGEE_SSO_URL_KEY);
		if(StringUtils.isEmpty(url)) {
			url= LINGEE_SSO_URL_DEFAULT;
		}
		return url;
	}

	private static String getProperty(String key) {
		// Looks up a tenant-prefixed key first; for tenant "t1" and key "enablelingee" it reads
		// "t1_enablelingee" and then "enablelingee". It never returns null.
		String tenantId = RequestContext.get().getTenantId();
		String value = System.getProperty(tenantId + "_" + key);
		if (StringUtils.isEmpty(value)) {
			value =  System.getProperty(key);
		}
		if (StringUtils.isEmpty(value)) {
			value = "";
		}
		return value;
	}

	/**
	 * 生成一次性授权码
	 */
	private Map<String, Object> generateAuthorizationCode(String userId, String accountId) {

		Map<String, Object> result = new HashMap<>(8);

		// A blank user id returns a map without errorCode, which leads buildLingeeUrl to send an
		// empty code.
		if (StringUtils.isBlank(userId)) {
			result.put("message", "session is invalid");
			return result;
		}

		/*
		 * Authorization code is accountId_ followed by a 64-character random word,
		 * cached for 300 seconds against the user id.
		 */
		String code = accountId + "_" + kd.bos.login.utils.StringUtils.randomWord(64);
		// The code itself is the cache key and maps to the user id; the entry expires after 300
		// seconds.
		cacheService.put(code, userId, 300, TimeUnit.SECONDS);

		result.put("errorCode", "0");
		result.put("code", code);

		return result;
	}

	private String encodeUrlParam(String value) {
		try {
			// A null value is encoded as empty; if encoding throws, the raw value is returned
			// instead.
			return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			return value == null ? "" : value;
		}
	}

}
