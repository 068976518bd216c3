package com.pelviza.portal.mobdev.android;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class color {
        private color() {}
        public static int blueColor = 2131034155;
        public static int colorPrimary = 2131034182;
        public static int splashBackground = 2131034368;
        public static int trans = 2131034383;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 2131296261; // 0x7f090005
    }

    public static final class drawable {
        private drawable() {}
        public static int artifacts_assets_common_accountnew = 2131165266;
        public static int artifacts_assets_common_add = 2131165267;
        public static int artifacts_assets_common_addblack = 2131165268;
        public static int artifacts_assets_common_alibaba = 2131165269;
        public static int artifacts_assets_common_amex = 2131165270;
        public static int artifacts_assets_common_arrowrightblue = 2131165271;
        public static int artifacts_assets_common_avatar = 2131165272;
        public static int artifacts_assets_common_back_button = 2131165273;
        public static int artifacts_assets_common_bag = 2131165274;
        public static int artifacts_assets_common_bell = 2131165275;
        public static int artifacts_assets_common_blue_arrow = 2131165276;
        public static int artifacts_assets_common_bluetick = 2131165277;
        public static int artifacts_assets_common_book = 2131165278;
        public static int artifacts_assets_common_bubble_icon = 2131165279;
        public static int artifacts_assets_common_calendar = 2131165280;
        public static int artifacts_assets_common_call = 2131165281;
        public static int artifacts_assets_common_callgray = 2131165282;
        public static int artifacts_assets_common_callsnsms = 2131165283;
        public static int artifacts_assets_common_callsnsmsgrey = 2131165284;
        public static int artifacts_assets_common_cameraswitch = 2131165285;
        public static int artifacts_assets_common_card = 2131165286;
        public static int artifacts_assets_common_category = 2131165287;
        public static int artifacts_assets_common_challengetime = 2131165288;
        public static int artifacts_assets_common_check_internet = 2131165289;
        public static int artifacts_assets_common_checked = 2131165290;
        public static int artifacts_assets_common_clock = 2131165291;
        public static int artifacts_assets_common_close = 2131165292;
        public static int artifacts_assets_common_close_linear = 2131165293;
        public static int artifacts_assets_common_connectwifi = 2131165294;
        public static int artifacts_assets_common_contract = 2131165295;
        public static int artifacts_assets_common_contractsettings = 2131165296;
        public static int artifacts_assets_common_crane = 2131165297;
        public static int artifacts_assets_common_credit = 2131165298;
        public static int artifacts_assets_common_creditgray = 2131165299;
        public static int artifacts_assets_common_deals = 2131165300;
        public static int artifacts_assets_common_dealsactive = 2131165301;
        public static int artifacts_assets_common_delete_button = 2131165302;
        public static int artifacts_assets_common_digi_logo = 2131165303;
        public static int artifacts_assets_common_dobicon = 2131165304;
        public static int artifacts_assets_common_docsearch = 2131165305;
        public static int artifacts_assets_common_dollar = 2131165306;
        public static int artifacts_assets_common_dots = 2131165307;
        public static int artifacts_assets_common_download = 2131165308;
        public static int artifacts_assets_common_edit = 2131165309;
        public static int artifacts_assets_common_elementaltip = 2131165310;
        public static int artifacts_assets_common_email_icon = 2131165311;
        public static int artifacts_assets_common_enquiry = 2131165312;
        public static int artifacts_assets_common_exclamation = 2131165313;
        public static int artifacts_assets_common_failed = 2131165314;
        public static int artifacts_assets_common_family = 2131165315;
        public static int artifacts_assets_common_fibrenew = 2131165316;
        public static int artifacts_assets_common_filter = 2131165317;
        public static int artifacts_assets_common_fingericon = 2131165318;
        public static int artifacts_assets_common_forest = 2131165319;
        public static int artifacts_assets_common_fork = 2131165320;
        public static int artifacts_assets_common_generalenquiry = 2131165321;
        public static int artifacts_assets_common_generalenquirywhite = 2131165322;
        public static int artifacts_assets_common_gift = 2131165323;
        public static int artifacts_assets_common_globe = 2131165324;
        public static int artifacts_assets_common_gold = 2131165325;
        public static int artifacts_assets_common_goldlist = 2131165326;
        public static int artifacts_assets_common_googlemapsicon = 2131165327;
        public static int artifacts_assets_common_gps = 2131165328;
        public static int artifacts_assets_common_group2 = 2131165329;
        public static int artifacts_assets_common_group630 = 2131165330;
        public static int artifacts_assets_common_group632 = 2131165331;
        public static int artifacts_assets_common_happiness = 2131165332;
        public static int artifacts_assets_common_heart = 2131165333;
        public static int artifacts_assets_common_highlight = 2131165334;
        public static int artifacts_assets_common_home = 2131165335;
        public static int artifacts_assets_common_home_forest = 2131165336;
        public static int artifacts_assets_common_iconcamera = 2131165337;
        public static int artifacts_assets_common_iconcheckedgreen = 2131165338;
        public static int artifacts_assets_common_iconsimcard = 2131165339;
        public static int artifacts_assets_common_inbox = 2131165340;
        public static int artifacts_assets_common_inboxactive = 2131165341;
        public static int artifacts_assets_common_infinity = 2131165342;
        public static int artifacts_assets_common_internet = 2131165343;
        public static int artifacts_assets_common_internetgray = 2131165344;
        public static int artifacts_assets_common_invoice = 2131165345;
        public static int artifacts_assets_common_itemisedusage = 2131165346;
        public static int artifacts_assets_common_linebarred = 2131165347;
        public static int artifacts_assets_common_list = 2131165348;
        public static int artifacts_assets_common_listicontick = 2131165349;
        public static int artifacts_assets_common_lit_environment = 2131165350;
        public static int artifacts_assets_common_livechat = 2131165351;
        public static int artifacts_assets_common_location = 2131165352;
        public static int artifacts_assets_common_logout = 2131165353;
        public static int artifacts_assets_common_maintanance2x = 2131165354;
        public static int artifacts_assets_common_manualbarcode2 = 2131165355;
        public static int artifacts_assets_common_mapsicon = 2131165356;
        public static int artifacts_assets_common_master = 2131165357;
        public static int artifacts_assets_common_megaphone = 2131165358;
        public static int artifacts_assets_common_membership = 2131165359;
        public static int artifacts_assets_common_menu = 2131165360;
        public static int artifacts_assets_common_mission = 2131165361;
        public static int artifacts_assets_common_mobile = 2131165362;
        public static int artifacts_assets_common_mobileout = 2131165363;
        public static int artifacts_assets_common_network = 2131165364;
        public static int artifacts_assets_common_networknew = 2131165365;
        public static int artifacts_assets_common_new_yellow_bg = 2131165366;
        public static int artifacts_assets_common_online = 2131165367;
        public static int artifacts_assets_common_original_id = 2131165368;
        public static int artifacts_assets_common_oval = 2131165369;
        public static int artifacts_assets_common_ovalfilled = 2131165370;
        public static int artifacts_assets_common_padlock = 2131165371;
        public static int artifacts_assets_common_payment = 2131165372;
        public static int artifacts_assets_common_pdpabg = 2131165373;
        public static int artifacts_assets_common_personal = 2131165374;
        public static int artifacts_assets_common_phone_globe = 2131165375;
        public static int artifacts_assets_common_phone_icon = 2131165376;
        public static int artifacts_assets_common_photocamera = 2131165377;
        public static int artifacts_assets_common_pie = 2131165378;
        public static int artifacts_assets_common_pin = 2131165379;
        public static int artifacts_assets_common_plane = 2131165380;
        public static int artifacts_assets_common_plane_globe = 2131165381;
        public static int artifacts_assets_common_platinum = 2131165382;
        public static int artifacts_assets_common_platinumlist = 2131165383;
        public static int artifacts_assets_common_plus = 2131165384;
        public static int artifacts_assets_common_prebook = 2131165385;
        public static int artifacts_assets_common_prebookgrey = 2131165386;
        public static int artifacts_assets_common_prepaid_sim_pack = 2131165387;
        public static int artifacts_assets_common_question = 2131165388;
        public static int artifacts_assets_common_rectangle = 2131165389;
        public static int artifacts_assets_common_reload = 2131165390;
        public static int artifacts_assets_common_reloadpin = 2131165391;
        public static int artifacts_assets_common_reloadsecond = 2131165392;
        public static int artifacts_assets_common_reward = 2131165393;
        public static int artifacts_assets_common_rewardactive = 2131165394;
        public static int artifacts_assets_common_rewardshare = 2131165395;
        public static int artifacts_assets_common_scan_id = 2131165396;
        public static int artifacts_assets_common_scanbarcode1 = 2131165397;
        public static int artifacts_assets_common_search = 2131165398;
        public static int artifacts_assets_common_searchblue = 2131165399;
        public static int artifacts_assets_common_searchlinear = 2131165400;
        public static int artifacts_assets_common_security = 2131165401;
        public static int artifacts_assets_common_send_button = 2131165402;
        public static int artifacts_assets_common_settings = 2131165403;
        public static int artifacts_assets_common_shape = 2131165404;
        public static int artifacts_assets_common_share = 2131165405;
        public static int artifacts_assets_common_sign_in_connect = 2131165406;
        public static int artifacts_assets_common_sim = 2131165407;
        public static int artifacts_assets_common_sms = 2131165408;
        public static int artifacts_assets_common_soap = 2131165409;
        public static int artifacts_assets_common_star = 2131165410;
        public static int artifacts_assets_common_successful = 2131165411;
        public static int artifacts_assets_common_support = 2131165412;
        public static int artifacts_assets_common_support_active = 2131165413;
        public static int artifacts_assets_common_thin_home = 2131165414;
        public static int artifacts_assets_common_thumbslider = 2131165415;
        public static int artifacts_assets_common_thumbsliderinactive = 2131165416;
        public static int artifacts_assets_common_tick = 2131165417;
        public static int artifacts_assets_common_tooltips = 2131165418;
        public static int artifacts_assets_common_unsuccessful = 2131165419;
        public static int artifacts_assets_common_usage = 2131165420;
        public static int artifacts_assets_common_usageactive = 2131165421;
        public static int artifacts_assets_common_userimage = 2131165422;
        public static int artifacts_assets_common_validityextend = 2131165423;
        public static int artifacts_assets_common_vector = 2131165424;
        public static int artifacts_assets_common_visa = 2131165425;
        public static int artifacts_assets_common_wallet = 2131165426;
        public static int artifacts_assets_common_wazeicon = 2131165427;
        public static int artifacts_assets_common_whitetick = 2131165428;
        public static int artifacts_assets_common_wifi = 2131165429;
        public static int artifacts_assets_common_wifiicon = 2131165430;
        public static int artifacts_assets_common_wifiplus = 2131165431;
        public static int artifacts_assets_common_yellow = 2131165432;
        public static int artifacts_assets_common_yellow_bg = 2131165433;
        public static int artifacts_assets_common_yellowlist = 2131165434;
        public static int digi_logo = 2131165486;
        public static int ic_launcher = 2131165497;
        public static int ic_notification = 2131165498;
        public static int ic_small_empty = 2131165499;
        public static int launch_screen = 2131165500;
        public static int launch_screen_bitmap = 2131165501;
        public static int node_modules_reactnative_libraries_newappscreen_components_logo = 2131165524;
        public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131165525;
        public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131165526;
        public static int node_modules_reactnativecalendars_src_img_down = 2131165527;
        public static int node_modules_reactnativecalendars_src_img_up = 2131165528;
        public static int node_modules_reactnavigation_src_views_assets_backicon = 2131165529;
        public static int node_modules_reactnavigation_src_views_assets_backiconmask = 2131165530;
        public static int yellow_bg = 2131165549;
    }

    public static final class string {
        private string() {}
        public static int API_URL = 2131623936;
        public static int CELCOM_BASE_URL = 2131623937;
        public static int CHAT_BASE_URL = 2131623938;
        public static int CHECK_GENERAL_ENQUIRY = 2131623939;
        public static int CodePushDeploymentKey = 2131623940;
        public static int Dguard = 2131623941;
        public static int EComeMedia = 2131623942;
        public static int EComeUrl = 2131623943;
        public static int GENERAL_ENQUIRY = 2131623944;
        public static int LIVE_CHAT = 2131623945;
        public static int POSTPAID_CONTRACT_TNC = 2131623946;
        public static int appCenterAnalytics_whenToEnableAnalytics = 2131623989;
        public static int appCenterCrashes_whenToSendCrashes = 2131623990;
        public static int app_name = 2131623991;
        public static int com_crashlytics_android_build_id = 2131624025;
        public static int default_web_client_id = 2131624069;
        public static int facebook_app_id = 2131624070;
        public static int firebase_database_url = 2131624075;
        public static int gcm_defaultSenderId = 2131624076;
        public static int google_api_key = 2131624077;
        public static int google_app_id = 2131624078;
        public static int google_crash_reporting_api_key = 2131624079;
        public static int google_storage_bucket = 2131624080;
        public static int insider_notification_circle_color = 2131624084;
        public static int insider_notification_icon = 2131624085;
        public static int insider_notification_large_icon = 2131624086;
        public static int project_id = 2131624116;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131820548;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689479;
    }
}
