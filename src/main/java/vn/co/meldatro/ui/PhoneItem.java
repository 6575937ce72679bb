/*
 * Holds one phone number together with its type label.
 */
package vn.co.meldatro.ui;

class PhoneItem {
   String PhoneType;
   String PhoneNumber;
   
   PhoneItem(String PhoneType,String PhoneNumber){
      this.PhoneType = PhoneType;
      this.PhoneNumber = PhoneNumber;
   }
}
