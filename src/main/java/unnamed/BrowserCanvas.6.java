package unnamed;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

public class BrowserCanvas extends BasePage implements CommandListener, BrowserHost {

    private Element focusElement = null;
    private static boolean nm = false;
    public static int external = 0xfffe7961;
    public int activePage = -1;
    public byte mode = 0;
    private int reqId = 0;
    public Display display = null;
    public Page ap = null;
    public byte id = -1;
    public static byte sumI = -1;
    public static byte pbL = 0;
    public static int[] ao = null;
    public static byte cI = 0;
    public static int bgc = 0xffffff;
    private Menu foe = null;
    public Menu popupStart = null;
    public Vector pages = null;
    public byte[] no = null;
    public static Element cachedElement = null;
    public static String ap1 = "";
    public Stack popupElements = new Stack();
    private static long st = 0L;
    private static byte bgm = 0;
    public int fowardStartPos = 0;
    public int currentPageIndex = 0;
    public static boolean udb = true;
    public static long startTime;
    public Dialog jumpItem;
    public Dialog clickItem;
    public Dialog optionsItem;
    public Dialog backItem;
    public Dialog homeItem;
    public Dialog statusItem;
    public Command tourItem;
    public Dialog runItem;
    private static Timer rt = null;
    public Stack windowStack = new Stack();
    private static String brand = "XB";
    private static String version;
    public BrowserView view;

    private final void recordPageStats()
    {
        boolean flag = AppConfig.isOnline() && !getActivePage().isBusy() && AppConfig.isSyncEnabled();
        if(AppConfig.isWifiOnly())
            flag = flag && NetworkChecker.isConnected();
        String s = currentUrl();
        Stats.getInstance().record(flag, (byte)1, s);
    }

    private String currentUrl()
    {
        String s = BrowserState.getInstance().getUrl();
        if(StringUtils.isEmpty(s))
            s = getActivePage().getInfo().getCurrentUrl();
        if(StringUtils.isEmpty(s))
            s = "";
        if(s.length() > 1024)
            s = s.substring(0, 1023);
        return s;
    }

    public final void redirectToUrl(String s)
    {
        if(!isFullscreen())
            displayUrl(s, Constants.defaultMessageType);
        getConfig().setLastUrl(getConfig().getLastUrl());
        String s1;
        if((s1 = getConfig().getStartUrl()) != null)
            displayUrl(StringUtils.replace(s1, "%s", StringUtils.encode(s)), 0, 9, openPage((byte)0, null, (byte)4));
    }

    private void toggleNightMode()
    {
        Constants.nightMode = !Constants.nightMode;
        if(view != null && view.viewMode == 4)
        {
            int i = Constants.nightMode ? 0x66 : 0x61;
            view.setValue(new Integer(i));
        }
        Constants.saveSettings();
        applyColors();
        relayout();
        refreshUi();
        ((BasePage) this).postAction(0x240c3a);
    }

    public final void displayUrl(String s)
    {
        displayUrl(s, 0);
    }

    public final void displayUrl(String s, int i)
    {
        displayUrl(s, i, 0, getActivePage());
    }

    public final void displayUrl(String s, int i, int j, Page page)
    {
        displayUrl(s, i, j, page, 0);
    }

    public final void displayUrl(String s, int i, int j, Page page, int k)
    {
        Object aobj[] = RequestBuilder.buildArgs(s, i, k);
        Object aobj1[] = RequestBuilder.buildContext(page, j, RequestBuilder.getFlags(i));
        loadUrl(aobj, aobj1);
    }

    public final void loadUrl(Object aobj[], Object aobj1[])
    {
        Object obj[] = aobj;
        Object obj1[] = aobj1;
        BrowserCanvas browsercanvas1 = this;
        Object obj2 = null;
        checkFlag(0x20000);
        Event event;
        if(browsercanvas1.handleSpecialUrl(obj, obj1))
        {
            event = null;
        } else
        {
            String s;
            String s1;
            String s2;
            String as[];
            String as1[];
            String as2[];
            String as3[];
            int ai[];
            String s4;
            int i;
            int j;
            int k;
            DownloadManager download;
            int ai1[];
            Page page;
            int l;
            Element domelement1;
            Element domelement2;
            s = (String)obj[0];
            s1 = (String)obj[2];
            s2 = (String)obj[3];
            as = (String[])obj[5];
            as1 = (String[])obj[6];
            as2 = (String[])obj[7];
            as3 = (String[])obj[8];
            ai = (int[])obj[9];
            s4 = (String)obj[10];
            i = ai[2];
            j = ai[1];
            k = ai[3];
            download = (DownloadManager)obj[11];
            ai1 = (int[])obj1[2];
            page = (Page)obj1[0];
            l = ai1[0];
            domelement1 = (Element)obj1[1];
            domelement2 = (Element)obj1[3];
            int i1 = ai[0] = RequestBuilder.adjustFlags(ai[0], s, domelement1 != null && domelement1.isPost(), (byte)i);
            domelement2.params = obj;
            if(page.state == 3)
            {
                page.state = 0;
            } else
            {
                if(page.state == 2 || page.state == 1)
                {
                    if(page == browsercanvas1.getActivePage())
                    {
                        if(domelement1.hasFlag(25))
                        {
                            while(browsercanvas1.windowStack != null && browsercanvas1.windowStack.size() > 0) 
                                browsercanvas1.closeWindow((Page)browsercanvas1.windowStack.peek(), true);
                            page = browsercanvas1.getActivePage();
                            obj1[0] = page;
                        }
                    }
                }
            }
            
            String as4[] = new String[3];
            as4[0] = s4;
            as4[1] = k != -1 ? ((k != 0) ? "multipart/form-data" : "application/x-www-form-urlencoded") : "";
            as4[2] = s1;
            Event event1 = new Event(browsercanvas1, page, domelement2, s, i, as, as1, as2, as3, as4, i1, domelement1, j);
            event1.referrer = s2;
            event1.priority = (byte)l;
            if(download != null && download.isReady())
                event1.downloadTask = download;
            if(event1.isImmediate())
            {
                page.setStatus(0);
                page.enqueue(event1);
            } else
            {
                page.pendingRequest = event1;
            }
            if(domelement1 != null && domelement1.hasFlag(12))
                domelement1.loader.start();
            event = event1;
        }
        if(event != null)
            event.start();
    }

    public final boolean handleSpecialUrl(Object aobj[], Object aobj1[])
    {
        String s = (String)aobj[0];
        String s2 = (String)aobj[3];
        String as[] = (String[])aobj[5];
        int ai[] = (int[])aobj[9];
        int l = ai[0];
        int i = ai[1];
        int ai1[] = (int[])aobj1[2];
        Page page = (Page)aobj1[0];
        int j = ai1[0];
        Element domelement = (Element)aobj1[1];
        if(!StringUtils.isCommandUrl(s))
            return true;
        if(interceptUrl(s))
            return true;
        if(dispatchUrl(s))
            return true;
        if(handleUrlScheme(s))
            return true;
        if(i != 2 && handleRequest(l, s, page))
            return true;
        if(s != null && s.startsWith("u:"))
        {
            // internal commands are rewritten into request parameters
            String as1[] = null;
            String as2[] = null;
            if(s.equals("u:bsc"))
            {
                as1 = new String[1];
                as1[0] = "command";
                (as2 = new String[1])[0] = "favo";
            } else
            if(s.equals("u:bsd"))
            {
                as1 = new String[1];
                as1[0] = "command";
                (as2 = new String[1])[0] = "downloadfavo";
            } else
            if(s.equals("u:bsu"))
            {
                String as3[] = FavoStore.getFavorites();
                as1 = new String[as3.length + 2];
                as2 = new String[as3.length + 2];
                as1[0] = "command";
                as2[0] = "uploadFavo";
                as1[1] = "protocol";
                as2[1] = "20091212";
                as1[2] = "favoData";
                as2[2] = as3[0];
                for(int k = 3; k <= as3.length + 1; k++)
                {
                    as1[k] = "favoData" + (k - 1);
                    as2[k] = as3[k - 2];
                }
            } else
            if(s.equals("u:cc"))
            {
                as1 = new String[1];
                as1[0] = "command";
                (as2 = new String[1])[0] = "delck";
            }
            if(as1 != null && as2 != null)
            {
                aobj[5] = as1;
                aobj[6] = as2;
                aobj[0] = "";
                ai[0] = 0;
                loadUrl(aobj, aobj1);
            }
            return true;
        }
        if(s != null && s.startsWith("ext:") && j != -2)
        {
            if("ext:bmk".equals(s))
            {
                actionCommand((byte)4);
            } else
            {
                if("ext:shortcut_key".equals(s))
                {
                    aobj[0] = "ext:lp:lp_help#key";
                } else
                {
                    if("ext:sms".equals(s))
                    {
                        showScreen((byte)43, (byte)-1, aobj);
                        return true;
                    }
                    if("ext:startpage".equals(s))
                    {
                        openStartPage();
                        return true;
                    }
                    if("ext:back".equals(s))
                    {
                        actionCommand((byte)12);
                        return true;
                    }
                    if("ext:upload_favo".equals(s))
                    {
                        aobj[0] = "u:bsu";
                    } else
                    {
                        if("ext:dwsave".equals(s))
                        {
                            showScreen((byte)103, (byte)-1, domelement);
                            return true;
                        }
                        if("ext:ds".equals(s))
                        {
                            showScreen((byte)105, (byte)-1, domelement);
                            return true;
                        }
                        if("ext:pagesave".equals(s))
                        {
                            showScreen((byte)108, (byte)-1, domelement);
                            return true;
                        }
                        if(s.startsWith("ext:dwbywap:"))
                        {
                            String s8 = s.substring(s.indexOf("||") + "||".length());
                            String as6[] = StringUtils.split(s8, "||");
                            String as7[];
                            (as7 = new String[1])[0] = as6[0];
                            showDialog(new String[] {
                                Strings.get(412)
                            }, new Dialog(Strings.get(70), (short)-98, as7), new Dialog(Strings.get(109), (short)24));
                            return true;
                        }
                        if(s.startsWith("ext:add_dl/"))
                        {
                            addDownloads(page, optionsFromString(s), (byte)0);
                            return true;
                        }
                        if(s.startsWith("ext:uc_dw:"))
                        {
                            startUcDownload(getActivePage(), s);
                            return true;
                        }
                        if(s.startsWith("ext:uc_dw_batch:"))
                        {
                            startUcBatchDownload(getActivePage(), s);
                            return true;
                        }
                        if(s.equals("ext:refresh"))
                        {
                            reloadCurrentPage();
                            return true;
                        }
                        if(s.equals("ext:close_window"))
                        {
                            closeCurrentPage();
                            repaintAll();
                            return true;
                        }
                        if(s != null && s.startsWith("ext:web_share"))
                        {
                            String s3 = s.substring("ext:web_share".length());
                            if(s3.startsWith(":"))
                                s3 = s3.substring(1);
                            showScreen((byte)31, (byte)-0x80, s3);
                            return true;
                        }
                        if(s.equals("ext:manager_theme"))
                        {
                            closeCurrentPage();
                            actionCommand((byte)6);
                            return true;
                        }
                        if(s.equals("ext:clear_history"))
                        {
                            closeCurrentPage();
                            actionCommand((byte)34);
                            return true;
                        }
                        if(s.equals("ext:clear_data"))
                        {
                            actionCommand((byte)34);
                            return true;
                        }
                        if(s.equals("ext:reset_default"))
                        {
                            actionCommand((byte)46);
                            return true;
                        }
                        if(s.equals("ext:feed_back"))
                        {
                            closeCurrentPage();
                            sendAction(0x240c3a);
                            actionCommand((byte)95);
                            return true;
                        }
                        if(s.equals("ext:help_page"))
                        {
                            closeCurrentPage();
                            actionCommand((byte)7);
                            return true;
                        }
                        if(s == null)
                            return true;
                        if(s.startsWith("ext:a:"))
                        {
                            aobj[0] = s.substring("ext:a:".length());
                            ai[0] = 1;
                        } else
                        {
                            if(s.startsWith("ext:play:"))
                            {
                                String s9 = s.substring("ext:play:".length());
                                playMedia(s9);
                                return true;
                            }
                            if(s.startsWith("ext:e:"))
                            {
                                int l1 = "ext:e:".length();
                                aobj[0] = s.substring(l1);
                                if(s.substring(l1).startsWith("ext:play:"))
                                {
                                    String s10 = s.substring(l1).substring("ext:play:".length());
                                    playMedia(s10);
                                    return true;
                                }
                                ai[0] = 0;
                            } else
                            if(s.startsWith("ext:as:") || s.startsWith("ext:es:"))
                            {
                                boolean flag2 = s.startsWith("ext:as:");
                                String s5 = flag2 ? "ext:as:" : "ext:es:";
                                int i1 = s5.length();
                                int j1 = s.indexOf(':', i1);
                                String s11 = s.substring(i1, j1);
                                String s13 = s.substring(j1 + 1, s.length());
                                Event.postEvent(s11, 1);
                                aobj[0] = s13;
                                ai[0] = flag2 ? 1 : 0;
                            } else
                            {
                                if(s.startsWith("ext:asb:"))
                                {
                                    int k1 = "ext:asb:".length();
                                    String s6 = s.substring(k1);
                                    ai[0] = 0;
                                    aobj[0] = "t:asb:" + s6;
                                } else
                                {
                                    if(s.startsWith("ext:lp:"))
                                    {
                                        String s4 = s.substring("ext:lp:".length(), s.length());
                                        String s7_;
                                        int i2;
                                        if((i2 = (s7_ = s4).indexOf('#')) != -1)
                                            s7_ = s7_.substring(0, i2);
                                        Element domelement2_ = null;
                                        Page page1 = page != null ? page : getActivePage();
                                        if((s7_ == null || !("ext:lp:" + s7_).equals(page1.getInfo().url) || i2 <= 0) && (domelement2_ = findLpPage(s7_)) == null)
                                            domelement2_ = loadLpPage(s7_);
                                        if(domelement2_ != null)
                                            page1.attachElement(domelement2_);
                                        if(i2 > 0)
                                        {
                                            ai[0] = 0;
                                            ai1[0] = -2;
                                            loadUrl(aobj, aobj1);
                                        }
                                        page.setCurrentElement(domelement2_);
                                        repaintAll();
                                        return true;
                                    }
                                    if(s.startsWith("ext:cp:"))
                                    {
                                        String s8x = s.substring("ext:cp:".length(), s.length());
                                        saveClipboardText(s8x, this);
                                        return true;
                                    }
                                    if(s.startsWith("ext:sms"))
                                    {
                                        String s9x = s.substring(8);
                                        String as8[] = new String[3];
                                        String as10[] = StringUtils.split(s9x, "|");
                                        as8[1] = as10.length > 0 && as10[0] != null ? as10[0] : "";
                                        as8[0] = as10.length > 1 && as10[1] != null ? as10[1] : "";
                                        as8[2] = as10.length > 2 && as10[2] != null ? as10[2] : "";
                                        showScreen((byte)41, (byte)-0x80, as8);
                                        return true;
                                    }
                                    if(s.startsWith("ext:wo:"))
                                    {
                                        if(hasScreens())
                                            closeCurrentPage();
                                        openUrlPage(s.substring(7));
                                        repaintAll();
                                        return true;
                                    }
                                    if(s.equals("ext:nw"))
                                    {
                                        KeyCodes.getInstance().reload();
                                        return true;
                                    }
                                    if(s.startsWith("ext:check_network"))
                                    {
                                        actionCommand((byte)39);
                                        return true;
                                    }
                                    if(s.startsWith("ext:help_checkupdate"))
                                    {
                                        actionCommand((byte)54);
                                        return true;
                                    }
                                    if(s.startsWith("ext:settings"))
                                    {
                                        if(Config.isAllowed(page.getInfo().url))
                                        {
                                            int l2;
                                            if((l2 = s.indexOf("/scan_before_dl")) != -1)
                                            {
                                                if(s.indexOf("|false|", l2) != -1)
                                                {
                                                    Constants.scanBeforeDownload = false;
                                                    showNotice(Strings.get(0xf1));
                                                }
                                            } else
                                            {
                                                int j2;
                                                if((j2 = s.indexOf("/pre_read_www")) != -1)
                                                    if(s.indexOf("|false|", j2) != -1)
                                                    {
                                                        Constants.clearOption(1);
                                                        showNotice(Strings.get(0xf7));
                                                    } else
                                                    if(s.indexOf("|true|", j2) != -1)
                                                    {
                                                        Constants.setOption(1);
                                                        showNotice(Strings.get(0xf6));
                                                    }
                                            }
                                            Constants.saveSettings();
                                        }
                                        return true;
                                    }
                                    if(s.startsWith("ext:use_theme:"))
                                    {
                                        String s12 = s.substring("ext:use_theme:".length());
                                        showScreen((byte)15, (byte)-0x80, s12);
                                        return true;
                                    }
                                    if(s.startsWith("ext:delete_theme:"))
                                    {
                                        String s14 = s.substring("ext:delete_theme:".length());
                                        showScreen((byte)16, (byte)-0x80, s14);
                                        return true;
                                    }
                                    if(s.startsWith("ext:fl:"))
                                    {
                                        int k2 = s.indexOf(':', "ext:fl:".length());
                                        String s15 = s.substring("ext:fl:".length(), k2);
                                        int i3;
                                        if((i3 = s.indexOf(':', k2 + 1)) == -1 || StringUtils.isEmpty(s15) || i3 >= s.length() - 1)
                                            return true;
                                        long l3 = StringUtils.parseLong(s15) << 10;
                                        AppConfig.getInstance().setLimit(l3);
                                        aobj[0] = s.substring(i3 + 1, s.length());
                                    } else
                                    {
                                        if(s.startsWith("ext:cf:"))
                                        {
                                            String as9[] = StringUtils.split(s.substring("ext:cf:".length()), "ext:cf:");
                                            Dialog dialog = null;
                                            Dialog dialog1 = null;
                                            Dialog dialog2 = null;
                                            String s16 = null;
                                            String s17 = null;
                                            String s18 = null;
                                            String s19 = null;
                                            String s20 = null;
                                            String s21 = null;
                                            String as11[] = null;
                                            String s22 = null;
                                            String s25 = null;
                                            String s23 = null;
                                            String s24 = null;
                                            if(as9 != null && as9.length > 0)
                                            {
                                                if(as9.length > 1)
                                                    s22 = as9[1];
                                                String as12[];
                                                if((as12 = StringUtils.split(as9[0], "`")) != null && as12.length > 0)
                                                {
                                                    as11 = StringUtils.split(as12[0], "\\n");
                                                    int j3;
                                                    if(as12.length > 1 && as12[1] != null && (j3 = as12[1].indexOf(':')) != -1)
                                                    {
                                                        s16 = as12[1].substring(0, j3);
                                                        s19 = as12[1].substring(j3 + 1);
                                                    }
                                                    int k3;
                                                    if(as12.length > 2 && as12[2] != null && (k3 = as12[2].indexOf(':')) != -1)
                                                    {
                                                        s17 = as12[2].substring(0, k3);
                                                        s20 = as12[2].substring(k3 + 1);
                                                    }
                                                    int l4;
                                                    if(as12.length > 3 && as12[3] != null && (l4 = as12[3].indexOf(':')) != -1)
                                                    {
                                                        s18 = as12[3].substring(0, l4);
                                                        s21 = as12[3].substring(l4 + 1);
                                                    }
                                                }
                                            }
                                            String s4x;
                                            if(StringUtils.isNotEmpty(s16))
                                            {
                                                if(StringUtils.isNotEmpty(s19))
                                                    if(s19.startsWith("ext:param:"))
                                                    {
                                                        s25 = s19.substring("ext:param:".length());
                                                        s4x = s22;
                                                    } else
                                                    {
                                                        s4x = StringUtils.resolve(domelement.baseUrl, s19);
                                                    }
                                                else
                                                    s4x = s22;
                                                dialog = new Dialog(s16, (short)121, new Object[] {
                                                    aobj, aobj1, s25, s4x
                                                });
                                            }
                                            if(StringUtils.isNotEmpty(s17))
                                            {
                                                if(StringUtils.isNotEmpty(s20))
                                                    if(s20.startsWith("ext:param:"))
                                                    {
                                                        s23 = s20.substring("ext:param:".length());
                                                        s4x = s22;
                                                    } else
                                                    {
                                                        s4x = StringUtils.resolve(domelement.baseUrl, s20);
                                                    }
                                                else
                                                    s4x = s22;
                                                dialog1 = new Dialog(s17, (short)121, new Object[] {
                                                    aobj, aobj1, s23, s4x
                                                });
                                            }
                                            if(StringUtils.isNotEmpty(s18))
                                            {
                                                if(StringUtils.isNotEmpty(s21))
                                                    if(s21.startsWith("ext:param:"))
                                                    {
                                                        s24 = s21.substring("ext:param:".length());
                                                        s4x = s22;
                                                    } else
                                                    {
                                                        s4x = StringUtils.resolve(domelement.baseUrl, s21);
                                                    }
                                                else
                                                    s4x = s22;
                                                dialog2 = new Dialog(s18, (short)121, new Object[] {
                                                    aobj, aobj1, s24, s4x
                                                });
                                            }
                                            showDialog(as11, dialog, dialog1, dialog2);
                                            return true;
                                        }
                                        if(s.startsWith("ext:fresh_us_data"))
                                        {
                                            if(Config.isAllowed(page.getInfo().url))
                                                showAlert(new String[] {
                                                    Strings.get(0xb1)
                                                }, (byte)-56);
                                            return true;
                                        }
                                        if(s.startsWith("ext:add_favorite"))
                                        {
                                            showFindDialog();
                                            return true;
                                        }
                                        if(s.startsWith("ext:dwo_new:"))
                                        {
                                            initDownloadList();
                                            DownloadManager downloadmanager = DownloadManager.instance;
                                            downloadmanager.addTask(s);
                                            downloadmanager.startDownloads();
                                            return true;
                                        }
                                        if(s.startsWith("ext:dwlist_offline"))
                                        {
                                            closeCurrentPage();
                                            initDownloadList();
                                            DownloadManager.instance.startDownloads();
                                            return true;
                                        }
                                        if(s.startsWith("ext:dl_by_netdisk:"))
                                        {
                                            openNetdisk(s, page);
                                            return true;
                                        }
                                        if(s.startsWith("ext:CC00:") || s.startsWith("ext:CC01:"))
                                        {
                                            if(s.startsWith("ext:CC00:"))
                                            {
                                                aobj[0] = s.substring("ext:CC00:".length());
                                                Constants.ccMode = false;
                                            } else
                                            {
                                                aobj[0] = s.substring("ext:CC01:".length());
                                                Constants.ccMode = true;
                                            }
                                        } else
                                        if(s.startsWith("ext:CC02:"))
                                        {
                                            Event.postEvent(0, 11);
                                            aobj[0] = s.substring("ext:CC02:".length());
                                        } else
                                        {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                loadUrl(aobj, aobj1);
            }
            return true;
        }
        boolean flag3 = s != null && StringUtils.isNotEmpty(s2);
        if(as == null && !flag3 && j != -1 && !page.getInfo().isHomePage() && openAnchor(s, page))
            return true;
        return false;        
    }
    
}
