/*
 * Parses one block of a usage history page into a header (date, usage and add-ons purchased) and a
 * list of per-service detail rows taken from its eTable1 table. Instances made without a block are
 * Loading placeholders. Parsing stops at the first exception but keeps anything already read,
 * including the HistoryHeader class type and any detail rows added before the failure.
 */
package com.torrevo.dstmbbplus.objects;

import com.torrevo.dstmbbplus.general.ApplicationConstants;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DSTHistoryHeader {

    private ApplicationConstants.HistoryHeaderClassType _classMode;

    private String _historyDate;
    private String _historyUsage;
    private String _addOnsPurchased;
    /**
     * Created lazily by getHistoryDetailList, so read it through that getter rather than the
     * field.
     */
    private List<HistoryDetail> _historyDetailList = null;
    private int _accountID;

    public ApplicationConstants.HistoryHeaderClassType getClassType() {
        return _classMode;
    }

    public void setClassType(ApplicationConstants.HistoryHeaderClassType classMode) {
        this._classMode = classMode;
    }

    public DSTHistoryHeader() {
        _classMode = ApplicationConstants.HistoryHeaderClassType.Loading;
    }

    public DSTHistoryHeader(Element outerElement) {
        try {
            setHistoryDate(outerElement.select("tr").first().select("td").first().select("b").text().trim());
            // Keeps the text after the first colon of the first row's second cell, so "Usage: 2.5
            // GB" becomes "2.5 GB"; with no colon, indexOf returns -1 and the whole text is kept.
            setHistoryUsage(outerElement.select("tr").first().select("td").get(1).text().substring(outerElement.select("tr").first().select("td").get(1).text().indexOf(":") + 1).trim());
            setClassType(ApplicationConstants.HistoryHeaderClassType.HistoryHeader);
            Elements dataDetailElements = outerElement.select("table[class=eTable1]").select("tr");
            // The header row's second column decides the layout: if it is the add-on column, there
            // is no bundle column and a two-cell row carries its add-on value in cell 1.
            boolean hasBundleData = true;
            if (dataDetailElements.get(0).select("th").get(1).text().startsWith("Add-On(s)")) {
                hasBundleData = false;
            }
            // Starts at 1 to skip the header row.
            for (int i = 1; i < dataDetailElements.size(); i++) {
                HistoryDetail histDetail = new HistoryDetail();
                histDetail.setServiceType(dataDetailElements.get(i).select("td").first().text());
                if (dataDetailElements.get(i).select("td").size() >= 2 && hasBundleData) {
                    histDetail.setBundledData(dataDetailElements.get(i).select("td").get(1).text());
                }
                // With three or more cells, cell 2 is the add-on value whatever the layout.
                if (dataDetailElements.get(i).select("td").size() >= 3) {
                    histDetail.setAddOnData(dataDetailElements.get(i).select("td").get(2).text());
                } else if (dataDetailElements.get(i).select("td").size() >= 2 && !hasBundleData) {
                    histDetail.setAddOnData(dataDetailElements.get(i).select("td").get(1).text());
                }
                getHistoryDetailList().add(histDetail);
            }
            // select("tr") on the outer block also matches the nested detail rows, so last() is
            // whichever row comes last in document order; its second cell is taken as the add-ons
            // purchased.
            setAddonsPurchased(outerElement.select("tr").last().select("td").get(1).text());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getHistoryDate() {
        return _historyDate;
    }

    private void setHistoryDate(String historyDate) {
        this._historyDate = historyDate;
    }

    public int getAccountID() {
        return _accountID;
    }

    public void setAccountID(int accountID) {
        this._accountID = accountID;
    }

    public String getAddOnsPurchased() {
        return _addOnsPurchased;
    }

    private void setAddonsPurchased(String addonsPurchased) {
        this._addOnsPurchased = addonsPurchased;
    }

    public String getHistoryUsage() {
        return _historyUsage;
    }

    private void setHistoryUsage(String historyUsage) {
        this._historyUsage = historyUsage;
    }

    public List<HistoryDetail> getHistoryDetailList() {
        if (_historyDetailList == null) {
            _historyDetailList = new ArrayList<>();
        }
        return _historyDetailList;
    }

    /**
     * Non-static inner class, so creating one needs an enclosing header, which the constructor's
     * loop supplies through this.
     */
    public class HistoryDetail {
        private String _serviceType;
        private String _addOnData;
        private String _bundledData;

        public void setServiceType(String serviceType) {
            this._serviceType = serviceType;
        }

        public String getServiceType() {
            return _serviceType;
        }

        public String getAddOnData() {
            return _addOnData;
        }

        public void setAddOnData(String addOnData) {
            this._addOnData = addOnData;
        }

        public String getBundledData() {
            return _bundledData;
        }

        public void setBundledData(String bundledData) {
            this._bundledData = bundledData;
        }

    }


}
