/*
 * Mutable builder for UserInfo. It keeps the version as six separate strings and builds the
 * VersionInfo only in create(), so every UserInfo built here has a non-null version, even when all
 * six parts are null. The copy constructor splits an existing version back into those parts. The
 * extra list can be set directly, parsed from a comma-separated string or extended one entry at a
 * time.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = UserInfo.class)
public class UserInfoBuilder extends BasicLdObjectBuilder<UserInfo> {
	private String urn;
	private List<String> extra;
	private String versionJFed;
	private String versionJava;
	private String versionJavaVendor;
	private String versionJavaSpec;
	private String versionOs;
	private String versionArch;

	public UserInfoBuilder() {
	}

	/**
	 * A null version on orig leaves all six version strings null. The extra list reference is
	 * taken as is.
	 */
	public UserInfoBuilder(UserInfo orig) {
		super(orig);
		this.urn = orig.getUrn();
		this.extra = orig.getExtra();
		this.versionJFed= orig.getVersion()==null?null:orig.getVersion().getjFed();
		this.versionJava= orig.getVersion()==null?null:orig.getVersion().getJava();
		this.versionJavaVendor= orig.getVersion()==null?null:orig.getVersion().getJavaVendor();
		this.versionJavaSpec= orig.getVersion()==null?null:orig.getVersion().getJavaSpec();
		this.versionOs= orig.getVersion()==null?null:orig.getVersion().getOs();
		this.versionArch= orig.getVersion()==null?null:orig.getVersion().getArch();
	}

	/**
	 * Stores the URN's string form, so urn must not be null.
	 */
	public UserInfoBuilder setUrn(GeniUrn urn) {
		this.urn = urn.toString();
		return this;
	}

	public UserInfoBuilder setUrn(String urn) {
		this.urn = urn;
		return this;
	}

	/**
	 * A null string clears the list, and a blank string gives an empty list. Otherwise the string
	 * is split on commas, each entry is trimmed and empty entries are dropped; for example, " a,
	 * ,b " gives ["a","b"].
	 */
	public UserInfoBuilder setExtraFromCsvString(String extraCsv) {
		if(extraCsv==null)
			this.extra = null;
		else if(extraCsv.trim().isEmpty())
			this.extra = Collections.emptyList();
		else
			this.extra = Arrays.asList(extraCsv.trim().split(",")).stream().map(String::trim).filter(s -> ! s.isEmpty()).collect(
				   Collectors.toList());
		return this;
	}
	public UserInfoBuilder setExtra(List<String> extra) {
		this.extra = extra;
		return this;
	}

	/**
	 * Creates an ArrayList on first use when no list has been set yet.
	 */
	public UserInfoBuilder addExtra(String entry) {
		if(this.extra==null)
			this.extra = new ArrayList<>();
		this.extra.add(entry);
		return this;
	}

	public UserInfoBuilder setVersionJFed(String versionJFed) {
		this.versionJFed = versionJFed;
		return this;
	}

	public UserInfoBuilder setVersionJava(String versionJava) {
		this.versionJava = versionJava;
		return this;
	}

	public UserInfoBuilder setVersionJavaVendor(String versionJavaVendor) {
		this.versionJavaVendor = versionJavaVendor;
		return this;
	}

	public UserInfoBuilder setVersionJavaSpec(String versionJavaSpec) {
		this.versionJavaSpec = versionJavaSpec;
		return this;
	}

	public UserInfoBuilder setVersionOs(String versionOs) {
		this.versionOs = versionOs;
		return this;
	}

	public UserInfoBuilder setVersionArch(String versionArch) {
		this.versionArch = versionArch;
		return this;
	}

	/**
	 * Builds a new VersionInfo from the six strings on every call. The UserInfo constructor then
	 * wraps extra in an unmodifiable view.
	 */
	@Override
	public UserInfo create() {
		final VersionInfo version = new VersionInfo(
		versionJFed,
			versionJava, versionJavaVendor, versionJavaSpec,
			versionOs, versionArch
		);
		return new UserInfo(urn, extra, version);
	}


	public String getUrn() {
		return urn;
	}

	public List<String> getExtra() {
		return extra;
	}

	public String getVersionJFed() {
		return versionJFed;
	}

	public String getVersionJava() {
		return versionJava;
	}

	public String getVersionJavaVendor() {
		return versionJavaVendor;
	}

	public String getVersionJavaSpec() {
		return versionJavaSpec;
	}

	public String getVersionOs() {
		return versionOs;
	}

	public String getVersionArch() {
		return versionArch;
	}
}
