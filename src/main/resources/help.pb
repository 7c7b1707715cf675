<html><head><title>Help</title><base href="ext:lp:lp_help"></head><body>
<p><b>Help</b></p>
<p><a href="#key">Keys</a> | <a href="#menu">Menus</a> | <a href="#favor">Bookmarks</a> | <a href="#download">Downloads</a> | <a href="#page">Pages</a></p>
<p><a name="key"></a><b>Keys</b><br/>
Up / Down (2 / 8): move to the previous or next link or field; the page scrolls when none is in view.<br/>
Left / Right (4 / 6): scroll a screen up or down, or change the choice of a list box.<br/>
Fire (5): open the link, edit the field, tick the box or send the form.<br/>
Left soft key: the options menu. Right soft key: back.<br/>
* and #: the shortcut keys set in the settings.</p>
<p><a name="menu"></a><b>Menus</b><br/>
The options menu opens pages, windows, bookmarks, history, downloads, tools and settings.<br/>
Hold on a link (or use the context menu) to open it in a new window, in the background, copy it or save it.<br/>
Up to eight windows can be open; switch between them with the window list.</p>
<p><a name="favor"></a><b>Bookmarks</b><br/>
Add the current page to the bookmarks from the options menu. The bookmarks tab of the start page lists them: open, rename, move, mark or delete an entry there.</p>
<p><a name="download"></a><b>Downloads</b><br/>
Choose a file link and confirm the save form to download it to the memory card. The downloads tab of the start page shows each task with its progress: pause, continue or delete it there.<br/>
A page can be saved as a .uhtml file and opened again later without the network.</p>
<p><a name="page"></a><b>Pages</b><br/>
Type an address in the address bar and choose Go. Back and Forward move in the window's history; Reload loads the page again.<br/>
If a page shows wrong characters, choose its character set in the menu.<br/>
Find in page looks for a word on the current page.</p>
<p><a href="#key">Top</a></p>
</body></html>
