/*
 * Builds a complete HTML page, as one string, that asks the user to pick a payment market.
 * getShowPaymentLocalHTMLSource looks up seven localized strings by resource key and passes them
 * to createHTMLSource. createHTMLSource splices them into a fixed template of inline CSS and body
 * markup. The page has two links with custom-scheme URLs that differ only in the result query
 * value, lebi or google, so the choice is reported through navigation rather than script. No state
 * is kept, and each call rebuilds the whole string.
 */
package com.galvivo.iapv4;

import android.content.Context;

import com.galvivo.ui.Resource;

/**
 * Has only static methods and no fields, and is package-private, so only code in com.galvivo.iapv4
 * can request the page.
 */
class IapWardCatalog {

	/**
	 * Joins one long literal with the caller's strings into a single document. bodyLine1 becomes
	 * the h2 heading. bodyLine2 and bodyLine3 are joined with one space into the inform paragraph.
	 * lebiText and googlePlayText become the labels of the two market links, and warningMsg fills
	 * the notice band. The values go into the markup as they are given, and a null argument comes
	 * out as the text null through Java string concatenation. The two anchors must stay in this
	 * order, because the portrait CSS floats the first child left and the second child right.
	 */
	private static String createHTMLSource(String titleText, String bodyLine1, String bodyLine2, String bodyLine3, String lebiText, String googlePlayText, String warningMsg){
		// The head holds two style blocks, and the media attribute picks which one applies.
		// Landscape (or an aspect ratio of at least 13/9) sizes by viewport height, and portrait
		// (or an aspect ratio of at most 13/9) sizes by viewport width. When both match, as at
		// exactly 13/9, the later portrait rules win for selectors both blocks define. Each band
		// scales the base values by its lower bound over 640. For example, the portrait band
		// starting at 360px sets the root font to 62.5 × 360/640 ≈ 35.16%, so 1rem is about 5.6px,
		// and its top padding is 344 × 360/640 ≈ 193px. Heights from 720px and widths from 640px
		// keep the unscaled base values.
		return "<html lang=\"en\">\r\n" +
						"<head>\r\n" +
						"<meta charset=\"utf-8\" />\r\n" +
						"<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=no;\" />\r\n" +
						"<meta name=\"format-detection\" content=\"telephone=no\" />\r\n" +
						"<style media=\"only screen and (orientation : landscape),(min-aspect-ratio: 13/9)\" >\r\n" +
						"@charset \"utf-8\";\r\n\r\n" +
						"/* Example UI Team. Author : Jane Doe 2015-06-12. Edit : Jane Doe 2015-06-12 */\r\n" +
						"html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
						"body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://cdn.example/markup/img/2015/iap/l_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n\r\n" +
						"#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:228px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 60px 40px;background-size:140px 159px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
						"#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 14px;padding:0 60px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 38px;padding:0 60px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
						"#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 60px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 66px;}\r\n" +
						"#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
						"#HIVEselectshop .select_shop a\t{width:25%;height:76px;display:block;float:left;margin-right:20px;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n\r\n" +
						"@media (max-height:319px)\t{\r\n" +
						"html\t{font-size:29.29%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:106px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 28px 18px;background-size:65px 74px;}\r\n" +
						"#HIVEselectshop h1\t{width:59px;height:10px;top:14px;right:14px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 6px;padding:0 28px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 17px;padding:0 28px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:28px;padding:7px 28px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 30px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:35px;margin-right:9px;line-height:35px;-webkit-border-radius:9px;border-radius:9px;}\r\n" +
						"}\r\n\r\n" +
						"@media (min-height:320px) and (max-height:345px)\t{\r\n" +
						"html\t{font-size:31.25%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:114px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 30px 20px;background-size:70px 79px;}\r\n" +
						"#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 7px;padding:0 30px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 19px;padding:0 30px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:30px;padding:8px 30px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 33px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:38px;margin-right:10px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-height:346px) and (max-height:359px)\t{\r\n" +
						"html\t{font-size:33.78%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:123px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 32px 21px;background-size:75px 85px;}\r\n" +
						"#HIVEselectshop h1\t{width:68px;height:11px;top:16px;right:16px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 7px;padding:0 32px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 20px;padding:0 32px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:32px;padding:8px 32px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 35px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:41px;margin-right:10px;line-height:41px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-height:360px) and (max-height:374px)\t{\r\n" +
						"html\t{font-size:35.15%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:128px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 33px 22px;background-size:78px 89px;}\r\n" +
						"#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 7px;padding:0 33px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 21px;padding:0 33px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:33px;padding:9px 33px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 37px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:42px;margin-right:11px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-height:375px) and (max-height:383px)\t{\r\n" +
						"html\t{font-size:36.62%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:133px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 35px 23px;background-size:82px 93px;}\r\n" +
						"#HIVEselectshop h1\t{width:73px;height:12px;top:17px;right:17px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 8px;padding:0 35px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 35px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:35px;padding:9px 35px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 38px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:44px;margin-right:11px;line-height:44px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-height:384px) and (max-height:399px)\t{\r\n" +
						"html\t{font-size:37.5%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:136px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 36px 24px;background-size:84px 95px;}\r\n" +
						"#HIVEselectshop h1\t{width:75px;height:13px;top:18px;right:18px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 8px;padding:0 36px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 36px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:36px;padding:9px 36px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 39px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:45px;margin-right:12px;line-height:45px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-height:400px) and (max-height:479px)\t{\r\n" +
						"html\t{font-size:39.06%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:142px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 37px 25px;background-size:87px 99px;}\r\n" +
						"#HIVEselectshop h1\t{width:78px;height:13px;top:18px;right:18px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 8px;padding:0 37px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 23px;padding:0 37px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:37px;padding:10px 37px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 41px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:47px;margin-right:12px;line-height:47px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-height:480px) and (max-height:599px)\t{\r\n" +
						"html\t{font-size:46.87%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:171px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 45px 30px;background-size:105px 119px;}\r\n" +
						"#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 10px;padding:0 45px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 28px;padding:0 45px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:45px;padding:12px 45px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 49px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:57px;margin-right:15px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-height:600px) and (max-height:719px)\t{\r\n" +
						"html\t{font-size:58.59%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:213px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 56px 37px;background-size:131px 149px;}\r\n" +
						"#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 13px;padding:0 56px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 35px;padding:0 56px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:56px;padding:15px 56px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 0 0 61px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:71px;margin-right:18px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
						"}\r\n" +
						"</style>\r\n" +

						"<style media=\"only screen and (orientation : portrait),(max-aspect-ratio: 13/9)\" >\r\n" +
						"@charset \"utf-8\";\r\n\r\n" +
						"/* Example UI Team. Author : Jane Doe 2015-06-12. Edit : Jane Doe 2015-06-12 */\r\n" +
						"html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
						"body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://cdn.example/markup/img/2015/iap/p_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n\r\n" +
						"#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:344px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 70px 66px;background-size:194px 219px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
						"#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 16px;padding:0 58px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 78px;padding:0 58px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
						"#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 40px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 70px;}\r\n" +
						"#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
						"#HIVEselectshop .select_shop a\t{width:48%;height:76px;display:block;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n" +
						"#HIVEselectshop .select_shop a:nth-child(1)\t{float:left;}\r\n" +
						"#HIVEselectshop .select_shop a:nth-child(2)\t{float:right;}\r\n\r\n" +

						"@media (max-width:359px) {\r\n" +
						"html\t{font-size:31.25%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:172px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 35px 33px;background-size:97px 109px;}\r\n" +
						"#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 8px;padding:0 29px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 39px;padding:0 29px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:30px;padding:8px 20px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 35px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:38px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-width:360px) and (max-width:413px)    {\r\n" +
						"html\t{font-size:35.16%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:193px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 39px 37px;background-size:109px 123px;}\r\n" +
						"#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 9px;padding:0 32px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 43px;padding:0 32px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:33px;padding:9px 22px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 39px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:42px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
						"}\r\n\r\n" +


						"@media (min-width:414px) and (max-width:479px)    {\r\n" +
						"html\t{font-size:40.43%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:222px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 45px 42px;background-size:125px 141px;}\r\n" +
						"#HIVEselectshop h1\t{width:81px;height:14px;top:19px;right:19px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 10px;padding:0 37px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 50px;padding:0 37px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:38px;padding:10px 25px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 45px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:49px;line-height:49px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-width:480px) and (max-width:599px)    {\r\n" +
						"html\t{font-size:46.88%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:258px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 52px 49px;background-size:145px 164px;}\r\n" +
						"#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 12px;padding:0 43px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 58px;padding:0 43px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:45px;padding:12px 30px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 52px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:57px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
						"}\r\n\r\n" +

						"@media (min-width:600px) and (max-width:639px)    {\r\n" +
						"html\t{font-size:58.59%;}\r\n\r\n" +
						"#HIVEselectshop\t{padding:322px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 65px 61px;background-size:181px 205px;}\r\n" +
						"#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
						"#HIVEselectshop h2\t{margin:0 0 15px;padding:0 54px;}\r\n" +
						"#HIVEselectshop .inform\t{margin:0 0 73px;padding:0 54px;}\r\n" +
						"#HIVEselectshop .notice\t{min-height:56px;padding:15px 37px;}\r\n" +
						"#HIVEselectshop .select_shop\t{padding:0 65px;}\r\n" +
						"#HIVEselectshop .select_shop a\t{height:71px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
						"}\r\n" +
						"</style>\r\n"+
						"<title> HIVE </title>\r\n" +
						"</head>\r\n\r\n" +
						"<body>\r\n" +
						"<div id=\"HIVEselectshop\">\r\n" +
						"\t<h1>HIVE</h1>\r\n" +
						"\t<h2>" + bodyLine1 + "</h2>\r\n" +
						"\t<p class=\"inform\">" + bodyLine2 + " " + bodyLine3 + "</p>\r\n" +
						"\t<div class=\"select_shop\">\r\n" +
						"\t\t<a href=\"c2s://marketSelectResult?result=lebi\">" + lebiText + "</a>\r\n" +
						"\t\t<a href=\"c2s://marketSelectResult?result=google\">" + googlePlayText + "</a>\r\n" +
						"\t</div>\r\n" +
						"\t<p class=\"notice\">" + warningMsg + "</p>\r\n" +
						"</div>\r\n" +
						"</body>\r\n" +
						"</html>";
	}
	
	/**
	 * Produces the finished page by resolving every displayed string through Resource.INSTANCE and
	 * delegating all markup to createHTMLSource. The result is rebuilt on each call, so strings
	 * looked up now are the ones shown. Being protected and static inside a package-private class,
	 * it can be reached from this package and from subclasses within it.
	 */
	protected static String getShowPaymentLocalHTMLSource(Context context){
		// Every key shares the hive_iap_market_selection_ prefix. Renaming a resource means
		// changing the matching literal here, because the lookup is by exact string.
		java.lang.String titleName = Resource.INSTANCE.getString("hive_iap_market_selection_title");
		java.lang.String bodyText1 = Resource.INSTANCE.getString("hive_iap_market_selection_body_line1");
		// Line two and line three are read separately but end up in one paragraph, joined by a
		// single space inside the template.
		java.lang.String bodyText2 = Resource.INSTANCE.getString("hive_iap_market_selection_body_line2");
		java.lang.String bodyText3= Resource.INSTANCE.getString("hive_iap_market_selection_body_line3");
		// These two labels are only the visible link text. The result values lebi and google are
		// fixed in the template URLs, so changing a label never changes which value a tap reports.
		java.lang.String lebiText = Resource.INSTANCE.getString("hive_iap_market_selection_lebi");
		java.lang.String googlePlayText = Resource.INSTANCE.getString("hive_iap_market_selection_googleplay");
		// This text goes into the notice paragraph, which the CSS pins absolutely to the bottom
		// edge of the full-height container.
		java.lang.String warningMsg = Resource.INSTANCE.getString("hive_iap_market_selection_warning_msg");
		
		// Every parameter of createHTMLSource is a String, so swapping two arguments still
		// compiles but puts text in the wrong place. This order must match the parameter list
		// exactly: title, three body lines, lebi label, Google Play label, then warning.
		return createHTMLSource(titleName, bodyText1, bodyText2,bodyText3, lebiText, googlePlayText,warningMsg);
	}
	
	
}
