/*
 * Holds a set of named lists of VodUrl entries, one list per field, with a getter and a setter for
 * each and no other logic. Every field starts null and is only read or replaced through its
 * accessors; nothing here checks, merges or copies the lists. It is Serializable, so the whole set
 * can be written out at once, which succeeds only if each non-null list and its VodUrl entries are
 * themselves serializable.
 */
package com.cyrano.tvlauncher.vod.domain;

import java.io.Serializable;
import java.util.List;

public class VideoList implements Serializable {

	/**
	 * Each field is an independent list keyed by its own name; none is filled in by this class and
	 * any may stay null.
	 */
	private List<VodUrl> ltnb;
	private List<VodUrl> renrenmi;
	private List<VodUrl> rx;
	private List<VodUrl> CL4K;
	private List<VodUrl> xfyun;
	private List<VodUrl> youku;
	private List<VodUrl> qiyi;
	private List<VodUrl> qq;
	private List<VodUrl> mgtv;
	private List<VodUrl> pptv;
	private List<VodUrl> sohu;
	private List<VodUrl> letv;
	private List<VodUrl> bilibili;
	private List<VodUrl> m1905;
	private List<VodUrl> xigua;
	private List<VodUrl> cctv;
	private List<VodUrl> cntv;
	private List<VodUrl> migu;
	private List<VodUrl> wasu;
	private List<VodUrl> funshion;
	private List<VodUrl> dbm3u8;
	private List<VodUrl> tkm3u8;
	private List<VodUrl> bjm3u8;
	private List<VodUrl> kbm3u8;
	private List<VodUrl> hnm3u8;
	private List<VodUrl> wjm3u8;
	private List<VodUrl> sdm3u8;
	private List<VodUrl> ukm3u8;
	private List<VodUrl> other;
	private List<VodUrl> leku;
	private List<VodUrl> bfzym3u8;
	private List<VodUrl> nmys;
	private List<VodUrl> yhdm;
	private List<VodUrl> lzm3u8;
	private List<VodUrl> czzy;
	private List<VodUrl> NBY;
	private List<VodUrl> libvio;
	private List<VodUrl> dm84;
	private List<VodUrl> sbb;
	private List<VodUrl> xxvod;
	private List<VodUrl> mtv;
	private List<VodUrl> shys;
	private List<VodUrl> xygz2;
	private List<VodUrl> xygz;
	private List<VodUrl> zxzj;
	private List<VodUrl> xyzy;
	private List<VodUrl> QingShan;
	private List<VodUrl> ffm3u8;
	private List<VodUrl> qiyi2;
	private List<VodUrl> youku2;
	private List<VodUrl> qq2;
	private List<VodUrl> ESPN;
	private List<VodUrl> mgtv2;

	/**
	 * zb1 and zb2 sit apart from the other fields but behave the same way: plain references set
	 * and read through their accessors.
	 */
	private List<VodUrl> zb1;

	private List<VodUrl> zb2;

	/**
	 * Returns the stored reference itself, so a caller that edits the list changes this object's
	 * contents too; null until setZb2 is called.
	 */
	public List<VodUrl> getZb2() {
		return zb2;
	}

	/**
	 * Stores the caller's list without copying, so later changes the caller makes show through
	 * here; passing null clears the entry.
	 */
	public void setZb2(List<VodUrl> zb2) {
		this.zb2 = zb2;
	}


	public List<VodUrl> getZb1() {
		return zb1;
	}

	public void setZb1(List<VodUrl> zb1) {
		this.zb1 = zb1;
	}

	/**
	 * Fields ending in 2, such as mgtv2, qiyi2 and xygz2, are separate lists from their namesakes;
	 * setting one leaves the other unchanged.
	 */
	public List<VodUrl> getMgtv2() {
		return mgtv2;
	}

	public void setMgtv2(List<VodUrl> mgtv2) {
		this.mgtv2 = mgtv2;
	}

	/**
	 * Accessors for capitalized fields such as ESPN, NBY and CL4K keep the field's casing after
	 * get or set.
	 */
	public List<VodUrl> getESPN() {
		return ESPN;
	}

	public void setESPN(List<VodUrl> ESPN) {
		this.ESPN = ESPN;
	}

	public List<VodUrl> getQiyi2() {
		return qiyi2;
	}

	public void setQiyi2(List<VodUrl> qiyi2) {
		this.qiyi2 = qiyi2;
	}
	public List<VodUrl> getYouku2() {
		return youku2;
	}

	public void setYouku2(List<VodUrl> youku2) {
		this.youku2 = youku2;
	}
	public List<VodUrl> getQq2() {
		return qq2;
	}

	public void setQq2(List<VodUrl> qq2) {
		this.qq2 = qq2;
	}

	public List<VodUrl> getFfm3u8() {
		return ffm3u8;
	}

	public void setFfm3u8(List<VodUrl> ffm3u8) {
		this.ffm3u8 = ffm3u8;
	}

	public List<VodUrl> getQingShan() {
		return QingShan;
	}

	/**
	 * The capitalized field QingShan is assigned from a lowercase parameter, so no this qualifier
	 * is needed to tell them apart.
	 */
	public void setQingShan(List<VodUrl> qingShan) {
		QingShan = qingShan;
	}
	public List<VodUrl> getXyzy() {
		return xyzy;
	}

	public void setXyzy(List<VodUrl> xyzy) {
		this.xyzy = xyzy;
	}

	public List<VodUrl> getZxzj() {
		return zxzj;
	}

	public void setZxzj(List<VodUrl> zxzj) {
		this.zxzj = zxzj;
	}

	public List<VodUrl> getXygz() {
		return xygz;
	}

	public void setXygz(List<VodUrl> xygz) {
		this.xygz = xygz;
	}

	/**
	 * xygz2 is read and written independently of xygz above; the two share only a prefix.
	 */
	public List<VodUrl> getXygz2() {
		return xygz2;
	}

	public void setXygz2(List<VodUrl> xygz2) {
		this.xygz2 = xygz2;
	}

	public List<VodUrl> getShys() {
		return shys;
	}

	public void setShys(List<VodUrl> shys) {
		this.shys = shys;
	}

	public List<VodUrl> getMtv() {
		return mtv;
	}

	public void setMtv(List<VodUrl> mtv) {
		this.mtv = mtv;
	}

	public List<VodUrl> getXxvod() {
		return xxvod;
	}

	public void setXxvod(List<VodUrl> xxvod) {
		this.xxvod = xxvod;
	}

	public List<VodUrl> getSbb() {
		return sbb;
	}

	public void setSbb(List<VodUrl> sbb) {
		this.sbb = sbb;
	}

	public List<VodUrl> getDm84() {
		return dm84;
	}

	public void setDm84(List<VodUrl> dm84) {
		this.dm84 = dm84;
	}

	public List<VodUrl> getLibvio() {
		return libvio;
	}

	public void setLibvio(List<VodUrl> libvio) {
		this.libvio = libvio;
	}

	public List<VodUrl> getNBY() {
		return NBY;
	}

	public void setNBY(List<VodUrl> NBY) {
		this.NBY = NBY;
	}

	public List<VodUrl> getCzzy() {
		return czzy;
	}

	public void setCzzy(List<VodUrl> czzy) {
		this.czzy = czzy;
	}

	public List<VodUrl> getLzm3u8() {
		return lzm3u8;
	}

	public void setLzm3u8(List<VodUrl> lzm3u8) {
		this.lzm3u8 = lzm3u8;
	}

	public List<VodUrl> getYhdm() {
		return yhdm;
	}

	public void setYhdm(List<VodUrl> yhdm) {
		this.yhdm = yhdm;
	}

	public List<VodUrl> getNmys() {
		return nmys;
	}

	public void setNmys(List<VodUrl> nmys) {
		this.nmys = nmys;
	}

	public List<VodUrl> getBfzym3u8() {
		return bfzym3u8;
	}

	public void setBfzym3u8(List<VodUrl> bfzym3u8) {
		this.bfzym3u8 = bfzym3u8;
	}

	public List<VodUrl> getLeku() {
		return leku;
	}

	public void setLeku(List<VodUrl> leku) {
		this.leku = leku;
	}

	/**
	 * From here on most accessor names keep the field's lowercase first letter after get or set,
	 * as in getltnb and setyouku; Java names are case-sensitive, so a lookup by the name getLtnb
	 * or getYouku finds nothing.
	 */
	public List<VodUrl> getltnb() {
		return ltnb;
	}

	public void setltnb(List<VodUrl> ltnb) {
		this.ltnb = ltnb;
	}

	public List<VodUrl> getrenrenmi() {
		return renrenmi;
	}

	public void setrenrenmi(List<VodUrl> renrenmi) {
		this.renrenmi = renrenmi;
	}

	public List<VodUrl> getrx() {
		return rx;
	}

	public void setrx(List<VodUrl> rx) {
		this.rx = rx;
	}

	/**
	 * CL4K keeps its capitals in both the field and the accessor names, unlike the lowercase names
	 * around it.
	 */
	public List<VodUrl> getCL4K() {
		return CL4K;
	}

	public void setCL4K(List<VodUrl> CL4K) {
		this.CL4K = CL4K;
	}

	public List<VodUrl> getxfyun() {
		return xfyun;
	}

	public void setxfyun(List<VodUrl> xfyun) {
		this.xfyun = xfyun;
	}

	public List<VodUrl> getyouku() {
		return youku;
	}

	public void setyouku(List<VodUrl> youku) {
		this.youku = youku;
	}

	public List<VodUrl> getqiyi() {
		return qiyi;
	}

	public void setqiyi(List<VodUrl> qiyi) {
		this.qiyi = qiyi;
	}

	public List<VodUrl> getqq() {
		return qq;
	}

	public void setqq(List<VodUrl> qq) {
		this.qq = qq;
	}

	public List<VodUrl> getmgtv() {
		return mgtv;
	}

	public void setmgtv(List<VodUrl> mgtv) {
		this.mgtv = mgtv;
	}

	public List<VodUrl> getpptv() {
		return pptv;
	}

	public void setpptv(List<VodUrl> pptv) {
		this.pptv = pptv;
	}

	public List<VodUrl> getsohu() {
		return sohu;
	}

	public void setsohu(List<VodUrl> sohu) {
		this.sohu = sohu;
	}

	public List<VodUrl> getletv() {
		return letv;
	}

	public void setletv(List<VodUrl> letv) {
		this.letv = letv;
	}

	public List<VodUrl> getbilibili() {
		return bilibili;
	}

	public void setbilibili(List<VodUrl> bilibili) {
		this.bilibili = bilibili;
	}

	public List<VodUrl> getm1905() {
		return m1905;
	}

	public void setm1905(List<VodUrl> m1905) {
		this.m1905 = m1905;
	}

	public List<VodUrl> getxigua() {
		return xigua;
	}

	public void setxigua(List<VodUrl> xigua) {
		this.xigua = xigua;
	}

	public List<VodUrl> getcctv() {
		return cctv;
	}

	public void setcctv(List<VodUrl> cctv) {
		this.cctv = cctv;
	}

	public List<VodUrl> getcntv() {
		return cntv;
	}

	public void setcntv(List<VodUrl> cntv) {
		this.cntv = cntv;
	}

	public List<VodUrl> getmigu() {
		return migu;
	}

	public void setmigu(List<VodUrl> migu) {
		this.migu = migu;
	}

	public List<VodUrl> getwasu() {
		return wasu;
	}

	public void setwasu(List<VodUrl> wasu) {
		this.wasu = wasu;
	}

	public List<VodUrl> getfunshion() {
		return funshion;
	}

	public void setfunshion(List<VodUrl> funshion) {
		this.funshion = funshion;
	}

	/**
	 * The m3u8 group, dbm3u8 through ukm3u8, follows the same lowercase accessor pattern; each
	 * list is stored and returned as given.
	 */
	public List<VodUrl> getdbm3u8() {
		return dbm3u8;
	}

	public void setdbm3u8(List<VodUrl> dbm3u8) {
		this.dbm3u8 = dbm3u8;
	}

	public List<VodUrl> gettkm3u8() {
		return tkm3u8;
	}

	public void settkm3u8(List<VodUrl> tkm3u8) {
		this.tkm3u8 = tkm3u8;
	}

	public List<VodUrl> getbjm3u8() {
		return bjm3u8;
	}

	public void setbjm3u8(List<VodUrl> bjm3u8) {
		this.bjm3u8 = bjm3u8;
	}

	public List<VodUrl> getkbm3u8() {
		return kbm3u8;
	}

	public void setkbm3u8(List<VodUrl> kbm3u8) {
		this.kbm3u8 = kbm3u8;
	}

	public List<VodUrl> gethnm3u8() {
		return hnm3u8;
	}

	public void sethnm3u8(List<VodUrl> hnm3u8) {
		this.hnm3u8 = hnm3u8;
	}

	public List<VodUrl> getwjm3u8() {
		return wjm3u8;
	}

	public void setwjm3u8(List<VodUrl> wjm3u8) {
		this.wjm3u8 = wjm3u8;
	}

	public List<VodUrl> getsdm3u8() {
		return sdm3u8;
	}

	public void setsdm3u8(List<VodUrl> sdm3u8) {
		this.sdm3u8 = sdm3u8;
	}

	public List<VodUrl> getukm3u8() {
		return ukm3u8;
	}

	public void setukm3u8(List<VodUrl> ukm3u8) {
		this.ukm3u8 = ukm3u8;
	}

	/**
	 * other is the last field that toString prints.
	 */
	public List<VodUrl> getother() {
		return other;
	}

	public void setother(List<VodUrl> other) {
		this.other = other;
	}

	/**
	 * Prints fields ltnb through other in declaration order; leku through mgtv2 and zb1, zb2 are
	 * left out, so two objects differing only in those print alike. Each list prints through its
	 * own toString, so the output grows with the number of entries.
	 */
	@Override
	public String toString() {
		return "VideoList [ ltnb=" + ltnb + ", renrenmi=" + renrenmi + ", rx=" + rx + ", CL4K=" + CL4K + ", xfyun=" + xfyun + ", youku=" + youku
				+ ", qiyi=" + qiyi + ", qq=" + qq + ", mgtv=" + mgtv + ", pptv=" + pptv + ", sohu=" + sohu + ", letv=" + letv + ", bilibili=" + bilibili
				+ ", m1905=" + m1905 + ", xigua=" + xigua + ", cctv=" + cctv + ", cntv=" + cntv + ", migu=" + migu + ", wasu=" + wasu + ", funshion="
				+ funshion + ", dbm3u8=" + dbm3u8 + ", tkm3u8=" + tkm3u8 + ", bjm3u8=" + bjm3u8 + ", kbm3u8=" + kbm3u8 + ", hnm3u8=" + hnm3u8 + ", wjm3u8="
				+ wjm3u8 + ", sdm3u8=" + sdm3u8 + ", ukm3u8=" + ukm3u8 + ", other=" + other + "]";
	}


}
