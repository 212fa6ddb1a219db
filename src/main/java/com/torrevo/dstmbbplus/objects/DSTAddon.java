/*
 * Builds one purchasable add-on entry from a jsoup table row, reading its name, description, price
 * and numeric code from the row's cells and buy button. Without a row it serves as a Loading
 * placeholder instead. The caller sets the account ID afterwards.
 */
package com.torrevo.dstmbbplus.objects;

import com.torrevo.dstmbbplus.general.ApplicationConstants;

import org.jsoup.nodes.Element;

public class DSTAddon {

    private ApplicationConstants.AddOnClassType _classMode;

    private String _packageName;
    private String _packageDescription;
    private Double _packagePrice;
    private int _accountID;
    int _addOnCode;

    public ApplicationConstants.AddOnClassType getClassType() {
        return _classMode;
    }

    public void setClassType(ApplicationConstants.AddOnClassType classMode) {
        this._classMode = classMode;
    }

    /**
     * Placeholder with no parsed data; only the class type is set, so callers can tell it apart
     * from a parsed add-on.
     */
    public DSTAddon() {
        _classMode = ApplicationConstants.AddOnClassType.Loading;
    }

    /**
     * Expects the name in bold in the first cell, the description in the second and the price in
     * the third; an exception before the class type line stops parsing and leaves the type null.
     */
    public DSTAddon(Element outerElement) {
        try {
            setPackageName(outerElement.select("td").first().select("b").text());
            setPackageDescription(outerElement.select("td").get(1).text());
            String strPackagePrice = outerElement.select("td").get(2).text();
            // A price such as "$12.50" parses to 12.5; empty text or text without a leading dollar
            // sign gives 0.00, while a non-numeric remainder throws to the outer catch.
            if (!strPackagePrice.isEmpty() && strPackagePrice.startsWith("$")) {
                setPackagePrice(Double.parseDouble(strPackagePrice.substring(1)));
            } else {
                setPackagePrice(0.00);
            }
            setClassType(ApplicationConstants.AddOnClassType.Addon);

            // Grab the add-on code
            try {
                Element buyButtonEle = outerElement.select("button").first();
                // Only the characters after the tenth are parsed, so a 12-character id yields the
                // integer held in its last two characters.
                if (!buyButtonEle.attr("id").isEmpty() && buyButtonEle.attr("id").length() > 10) {
                    setAddonCode(Integer.parseInt(buyButtonEle.attr("id").substring(10)));
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPackageName() {
        return _packageName;
    }

    private void setPackageName(String packageName) {
        this._packageName = packageName;
    }

    public String getPackageDescription() {
        return _packageDescription;
    }

    private void setPackageDescription(String packageDescription) {
        this._packageDescription = packageDescription;
    }

    public Double getPackagePrice() {
        return _packagePrice;
    }

    public void setPackagePrice(Double packagePrice) {
        this._packagePrice = packagePrice;
    }

    public int getAccountID() {
        return _accountID;
    }

    public void setAccountID(int accountID) {
        this._accountID = accountID;
    }

    private void setAddonCode(int addonCode) {
        this._addOnCode = addonCode;
    }

    public int getAddOnCode() {
        return _addOnCode;
    }

}
