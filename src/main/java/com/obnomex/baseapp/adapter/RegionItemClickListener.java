/*
 * Handles a tap on a HomeSupplementsAdapter item by finding a regional issue from the same
 * calendar day to decide access. It searches the selected region group first, then every region
 * group, and falls back to the selected group's first issue; for a supplement (isBeilagen) the
 * tapped issue itself is used. With access, the tapped issue is opened, offered an update or
 * downloaded according to its ZipDir state. Without access, the buy screen shows the tapped issue
 * if it has products, otherwise the regional one.
 */
package com.obnomex.baseapp.adapter;

import android.view.View;

import com.obnomex.baseapp.MMApp;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;
import com.obnomex.util.zip.download.ZipDir;

import org.apache.commons.lang3.time.DateUtils;

class RegionItemClickListener implements View.OnClickListener {
    final HomeSupplementsAdapter adapter;
    final int position;
    final HomeSupplementsAdapter.PdfViewHolder holder;
    @Override
    public void onClick(View view) {
        Issue pdf = adapter.items.get(position);
        Issue regionPdf = null;

        for (Issue tempPdf : MMApp.get().getSelectedRegionPdfGroup().getIssues()) {
            // isSameDay compares era, year and day of year and ignores the time of day.
            if (DateUtils.isSameDay(tempPdf.getDate(), pdf.getDate())) {
                regionPdf = tempPdf;
                break;
            }
        }

        // not in the selected region: look through all region groups
        if (regionPdf == null) {
            // The labeled break leaves both loops at the first match, so the earliest group in
            // getRegionGroups order wins.
            outer:
            for (Publication g : MMApp.get().getRegionGroups()) {
                for (Issue tempPdf : g.getIssues()) {
                    if (DateUtils.isSameDay(tempPdf.getDate(), pdf.getDate())) {
                        regionPdf = tempPdf;
                        break outer;
                    }
                }
            }
        }

        if (regionPdf == null) {
            regionPdf = MMApp.get().getSelectedRegionPdfGroup().getIssues().size() > 0 ?
                    MMApp.get().getSelectedRegionPdfGroup().getIssues().get(0) : null;
        }

        if (pdf == null)
            return;

        // For beilagen, its ok to open its own pdf
        regionPdf = MMApp.get().isBeilagen(pdf) ? pdf : regionPdf;

        if (regionPdf == null)
            return;

        if (MMApp.get().hasDocAccess(regionPdf)) {
            // Access was checked on the regional issue, but the ZipDir, update check and opening
            // all use the tapped issue.
            ZipDir zip = App.get().getZipDirForDoc(pdf);

            // state 3: downloaded, state 0: not downloaded yet
            if (zip.getState() == 3) {
                // Check Update
                if (App.get().archive().getArchivedDocument(pdf).hasUpdate() && DeviceIdentity.isUpdateCheckEnabled()) {
                    adapter.activity.issueUpdatePopupShow(pdf, holder);
                } else {
                    App.get().getCurrActivity().openPdf(pdf, -1, false);
                }
            } else if (zip.getState() == 0) {
                App.get().downloadDoc(pdf);
            }
        } else if (pdf.getProducts().size() > 0) {
            ((MainActivity) App.get().getCurrActivity()).showBuyFragment(pdf);
        } else {
            ((MainActivity) App.get().getCurrActivity()).showBuyFragment(regionPdf);
        }
    }

    RegionItemClickListener(HomeSupplementsAdapter adapter, int position, HomeSupplementsAdapter.PdfViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }
}
