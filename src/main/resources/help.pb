<html><head><title>Help</title><base href="ext:lp:lp_help"></head><body>
<p><b>Help</b></p>
<p><a href="#key">Keys</a> | <a href="#menu">Menus</a> | <a href="#favor">Favourites</a> | <a href="#download">Downloads</a> | <a href="#page">Pages</a></p>
<p><a name="key"></a><b>Keys</b><br/>
Up / Down (2 / 8): move to the previous or next link or field; the page scrolls when none is in view. Up from the top of the page reaches the Address and Save page bar.<br/>
Left / Right (4 / 6): scroll a screen up or down, change the choice of a list box, or switch the tabs of the start page.<br/>
Fire (5): open the link, edit the field, tick the box or send the form.<br/>
Left soft key: Menu, the options menu. Right soft key: Back; Stop while a page loads; Close when this window has nothing to go back to and others are open.</p>
<p><a name="menu"></a><b>Menus</b><br/>
Open: the start page, favourites, the address, save page and history. Windows: new window, next, previous, window list, close the others. Navigation: stop, back, forward, reload and the context menu of the focused link. Tools: copy, share, SMS and call, clear private data, clipboard, page properties, full screen. Cache and zoom. Page: find, screen, operating mode, themes, page source. Help: settings, updates, network test, download from address, tell a friend, feedback.<br/>
The context menu of a link opens it in a new window, copies it or shares the page.<br/>
Up to eight windows can be open; switch between them with the window list.</p>
<p><a name="favor"></a><b>Favourites</b><br/>
The Favourites tab of the start page lists them: open an entry, or use its context menu to open it in the background, mark, rename or delete it. Upload favourites and Download favourites keep them on the server.</p>
<p><a name="download"></a><b>Downloads</b><br/>
Choose a file link, then Save to phone, and confirm the form with OK. The Downloads tab of the start page shows each task with its state: pause, continue, download again or remove it there.<br/>
Save page stores the page as a .uhtml file; open it again from its task in the Downloads tab, without the network.</p>
<p><a name="page"></a><b>Pages</b><br/>
Choose Address, type the address and press OK. Back and Forward move in the window's history; Reload loads the page again.<br/>
Find in page looks for a word on the current page.</p>
<p><a href="#key">Top</a></p>
</body></html>
