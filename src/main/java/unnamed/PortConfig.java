/*
 * Holds one configuration: a multicast scope index with its enabled flag, a TTL, a port number, a
 * rate and many user* string fields, six pairs of which get random defaults. Changing the scope
 * index or the enabled flag pushes an address range into NetAddressUtils, and a scope change then
 * refills all six pairs through resetDefaults. In each pair the first field gets
 * DataUtil.intToIpAddress of NetAddressUtils.randomAudioPort and the second gets
 * NetAddressUtils.randomEvenVideoPort as decimal text. The static helpers work the other way: they
 * gather addresses from a config or a SessionDescription and report which SCOPE_NAMES entries
 * contain all of them, comparing against SCOPE_RANGES as signed ints.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/* Contains the multicast scope and the address/port settings of a configuration */
public class PortConfig {
	
	// SCOPE CONSTANTS - Multicast scope definitions
	public static final String[] SCOPE_NAMES = {
		"Site-local scope: 239.255.0.0-239.255.255.255",
		"Organization-local scope: 239.192.0.0-239.195.255.255"
	};
	
	/**
	 * These index both SCOPE_NAMES and SCOPE_RANGES, so the two arrays must stay in the same order
	 * for an index to pick a matching name and range.
	 */
	public static final int SCOPE_SITE_LOCAL = 0;
	public static final int SCOPE_ORG_LOCAL = 1;
	
	// Scope ranges in integer format
	public static final int[][] SCOPE_RANGES = {
		// Index 0: Site local scope
		{
			// Min value ( 239.255.0.0 )
			(239 << 24) | (255 << 16) | (0 << 8) | 0,
			// Max value ( 239.255.255.254 )
			(239 << 24) | (255 << 16) | (255 << 8) | 254
		},
		// Index 1: Organization local scope
		{
			// Min value ( 239.192.0.0 )
			(239 << 24) | (192 << 16) | (0 << 8) | 0,
			// Max value ( 239.195.255.254 )
			(239 << 24) | (195 << 16) | (255 << 8) | 254
		}
	};
	
	// Special non scoped range
	public static final int[] NON_SCOPED_RANGE = {
		// Min value ( 224.2.128.0 )
		(224 << 24) | ( 2 << 16) | ( 128 << 8) | 0,
		// Max value ( 224.2.255.255 )
		(224 << 24) | ( 2 << 16) | ( 255 << 8) | 255
	};
	
	// LOWER/UPPER BOUND for port number
	public static final int[] PORT_RANGE = {
		1024,
		60999
	};
	
	private String name;
	private ScopeListener listener;
	// Indicate if the scope is enabled or not
	private boolean enabled;
	// This is the SCOPE used 
	private int scopeIndex;
	private int ttl;
	private String userName;
	private String userEmail;
	private String userNickname;
	private String userPhone;
	private String userLocation;
	private String userOrg;
	private String userTitle;
	private String userWebsite;
	private String userFax;
	private String userMobile;
	private String userPager;
	private String userIm;
	private String userAddress;
	private String userCity;
	private String userState;
	private String userZip;
	private String userCountry;
	private String userDesc;
	private String userIdent;
	private String userAltPhone;
	private String userAltEmail;
	private String userAltName;
	private String userAltNickname;
	private String userAltOrg;
	private String userAltTitle;
	private String userAltWebsite;
	private int portNumber;
	private String userAltMobile;
	private int maxRate;
	private String userCompany;
	private String userManager;
	private String userBuilding;
	private String userDesk;
	private String userMailStop;
	private String userCountryCode;
	private String userDivision;
	private String userDepartment;
	private String userAssistant;
	private String userRoom;
	private String userCostCenter;
	private String userPostalCode;
	private String userRegion;
	private String userFloor;
	// Key names for player and starpro keys
	public static String PLAYER_KEY = "mPlayer";
	/**
	 * Public and not final, so any code can reassign it, and every instance sees the change.
	 */
	public static String STAR_PRO_KEY = "mStarPro";
	private String userAltAddress;
	
    private Origin origin;
    
	private boolean overridden;
	
	public String getName() {
		return name;
	}
	
	public void setName(String _name) {
		name = _name;
	}
	
	/**
	 * Starts at 0, the site-local scope, because int fields default to zero.
	 */
	public int getScopeIndex() {
		return scopeIndex;
	}
	
	/**
	 * Null, or a string that matches no SCOPE_NAMES entry, leaves the scope untouched; a match
	 * goes through setScopeIndex and so may reset every pair.
	 */
	public void setScope(String scope) {
		if( scope == null )
			return;
	    else {
			// The loop runs from the last index down, but the names differ, so at most one entry
			// can match.
			for (int i = SCOPE_NAMES.length-1; i>=0; i--) {
				// Interning both sides makes == compare content, so a copied name, such as those
				// built by filterScopes, still matches.
				if (SCOPE_NAMES[i].intern() == scope.intern() ) {
					setScopeIndex(i);
					return;
				}
	    	}
		}
	}

	/**
	 * The index must be 0 or 1, a valid SCOPE_RANGES row; scopeIndex is assigned before the array
	 * is read, so a bad index throws after the field has already changed.
	 */
	public void setScopeIndex(int index) {
		// Set different default values if a different scope is selected
		if (scopeIndex != index) {
			// The new index is stored first, so the range lookup, the enabled flag and
			// resetDefaults(true) all run against the new scope, and every pair is replaced even
			// if already set.
			scopeIndex = index;
			// Apply the address range of the new scope
			NetAddressUtils.setAudioPortRangeFromArray(SCOPE_RANGES[scopeIndex]);
			// Enable scope when index is changed
			enabled = true;
			
			// Reset default values for selected scope
			this.resetDefaults(true);
		}
	}
	
	/**
	 * False until setEnabled(true) or a scope change sets it.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * The range is pushed to NetAddressUtils on every call, even when the flag does not change;
	 * true restores the current scope's row of SCOPE_RANGES.
	 */
	public void setEnabled(boolean newEnabled) {
		enabled = newEnabled;
		if (enabled == true)
			NetAddressUtils.setAudioPortRangeFromArray(SCOPE_RANGES[scopeIndex]);
		else
			NetAddressUtils.setAudioPortRangeFromArray(NON_SCOPED_RANGE);
	}
	
	public ScopeListener getListener() {
		return listener;
	}
	
	public void setListener(ScopeListener l) {
		listener = l;
	}
	
	/**
	 * No bounds are checked; the value is stored as given.
	 */
	public void setTtl( int _ttl ) {
		ttl = _ttl;
	}
	
	public int getTtl() {
		return ttl;
	}
	
	/**
	 * First member of the primary pair: resetPrimaryPair writes an address string here, and
	 * getAllScopeNames reads it back as an address.
	 */
	public void setUserName( String username ) {
		userName = username;
	}
	
	public String getUserName() {
		return userName;
	}

	/**
	 * Second member of the primary pair, so after a reset it holds a port as decimal text.
	 */
	public void setUserEmail( String email ) {
		userEmail = email;
	}
	
	public String getUserEmail() {
		return userEmail;
	}

	/**
	 * Second member of the secondary pair; a reset stores a port string here.
	 */
	public void setUserNickname( String nickname ) {
		userNickname = nickname;
	}
	
	public String getUserNickname() {
		return userNickname;
	}
	
	/**
	 * First member of the tertiary pair; getAllScopeNames tests its value as an address.
	 */
	public void setUserPhone( String phone ) {
		userPhone = phone; 
	}
	
	public String getUserPhone() {
		return userPhone;
	}

	/**
	 * Second member of the tertiary pair, holding a port string after a reset.
	 */
	public void setUserLocation( String location ) {
		userLocation = location;
	}
	
	public String getUserLocation() {
		return userLocation;
	}

	/**
	 * First member of the quaternary pair, so it is one of the addresses checked by
	 * getAllScopeNames.
	 */
	public void setUserOrg( String org ) {
		userOrg = org;
	}
	
	public String getUserOrg() {
		return userOrg;
	}
	
	public void setUserTitle( String title ) {
		userTitle = title;
	}
	
	public String getUserTitle() {
		return userTitle;
	}
	
	/**
	 * First member of the quinary pair; a reset writes an address string here.
	 */
	public void setUserWebsite( String website ) {
		userWebsite = website;
	}
	
	public String getUserWebsite() {
		return userWebsite;
	}
	
	public void setUserFax( String fax ) {
		userFax = fax;
	}
	
	public String getUserFax() {
		return userFax;
	}

	/**
	 * First member of the senary pair; a reset writes an address string here.
	 */
	public void setUserMobile( String mobile ) {
		userMobile = mobile;
	}
	
	public String getUserMobile() {
		return userMobile;
	}
	
	public void setUserPager( String pager ) {
		userPager = pager;
	}
	
	public String getUserPager() {
		return userPager;
	}

	public void setUserIm( String im ) {
		userIm = im;
	}
	
	public String getUserIm() {
		return userIm;
	}

	public void setUserAddress( String address ) {
		userAddress = address;
	}
	
	public String getUserAddress() {
		return userAddress;
	}
	public void setUserCity( String city ) {
		userCity = city;
	}
	
	public String getUserCity() {
		return userCity;
	}
	
	public void setUserState( String state ) {
		userState = state;
	}
	
	public String getUserState() {
		return userState;
	}
	
	public void setUserZip( String zip ) {
		userZip = zip;
	}
	
	public String getUserZip() {
		return userZip;
	}

	public void setUserCountry( String country ) {
		userCountry = country;
	}
	
	public String getUserCountry() {
		return userCountry;
	}

	public void setUserDesc( String desc ) {
		userDesc = desc;
	}
	
	public String getUserDesc() {
		return userDesc;
	}

	public void setUserIdent( String ident ) {
		userIdent = ident;
	}
	
	public String getUserIdent() {
		return userIdent;
	}

	public void setUserAltPhone( String altphone ) {
		userAltPhone = altphone;
	}
	
	public String getUserAltPhone() {
		return userAltPhone;
	}

	public void setUserAltEmail( String altemail ) {
		userAltEmail = altemail;
	}
	
	public String getUserAltEmail() {
		return userAltEmail;
	}

	public void setUserAltName( String altname ) {
		userAltName = altname;
	}
	
	public String getUserAltName() {
		return userAltName;
	}

	public void setUserAltNickname( String altnickname ) {
		userAltNickname = altnickname;
	}
	
	public String getUserAltNickname() {
		return userAltNickname;
	}

	public void setUserAltOrg( String altorg ) {
		userAltOrg = altorg;
	}
	
	public String getUserAltOrg() {
		return userAltOrg;
	}

	public void setUserAltTitle( String alttitle ) {
		userAltTitle = alttitle;
	}
	
	public String getUserAltTitle() {
		return userAltTitle;
	}
	
	/**
	 * First member of the secondary pair, holding an address string after a reset.
	 */
	public void setUserAltWebsite( String altwebsite) {
		userAltWebsite = altwebsite;
	}
	
	public String getUserAltWebsite() {
		return userAltWebsite;
	}
		
	/**
	 * No check against PORT_RANGE is made; any int is stored.
	 */
	public void setPortNumber( int nr ) {
		portNumber = nr;
	}
	
	public int getPortNumber() {
		return portNumber;
	}

	public void setUserAltMobile( String altmobile ) {
		userAltMobile = altmobile;
	}
	
	public String getUserAltMobile() {
		return userAltMobile;
	}

	public void setUserAltAddress( String altaddress ) {
		userAltAddress = altaddress;
	}
	
	public String getUserAltAddress() {
		return userAltAddress;
	}
	
	public void setOrigin(Origin origin) {
		this.origin = origin;
	}
	
	public Origin getOrigin() {
		return this.origin;
	}
	
	/**
	 * This flag is only stored; resetDefaults takes its own override argument and does not read
	 * it.
	 */
	public void setOverridden(boolean override) {
		this.overridden = override;
	}
	
	public boolean isOverridden() {
		return this.overridden;
	}
	
	/**
	 * Stored as given; zero or negative values are not rejected.
	 */
	public void setMaxRate( int rate) {
		maxRate = rate;
	}
	
	public int getMaxRate() {
		return maxRate;
	}

	public void setUserCompany(String company) {
		userCompany = company;
	}
	
	public String getUserCompany() {
		return userCompany;
	}
	
	public void setUserDepartment( String dept) {
		userDepartment = dept;
	}
	
	public String getUserDepartment() {
		return userDepartment;
	}
	
	public void setUserManager( String manager ) {
		userManager = manager;
	}
	
	public String getUserManager() {
		return userManager;
	}
	
	public void setUserAssistant( String assistant ) {
		userAssistant = assistant;
	}
	
	public String getUserAssistant() {
		return userAssistant;
	}
	
	public void setUserBuilding( String bldg ) {
		userBuilding = bldg;
	}
	
	public String getUserBuilding() {
		return userBuilding;
	}
	
	public void setUserRoom( String room ) {
		userRoom = room;
	}
	
	public String getUserRoom() {
		return userRoom;
	}

	public void setUserDesk( String desk ) {
		userDesk = desk;
	}
	
	public String getUserDesk() {
		return userDesk;
	}

	public void setUserCostCenter( String cc ) {
		userCostCenter = cc;
	}
	
	public String getUserCostCenter() {
		return userCostCenter;
	}

	public void setUserMailStop( String mailstop ) {
		userMailStop = mailstop;
	}
	
	public String getUserMailStop() {
		return userMailStop;
	}

	public void setUserPostalCode( String zip ) {
		userPostalCode = zip;
	}
	
	public String getUserPostalCode() {
		return userPostalCode;
	}

	public void setUserCountryCode( String cc ) {
		userCountryCode = cc;
	}
	
	public String getUserCountryCode() {
		return userCountryCode;
	}
	
	public void setUserRegion( String area ) {
		userRegion = area;
	}
	
	public String getUserRegion() {
		return userRegion;
	}

	public void setUserDivision( String division ) {
		userDivision = division;
	}
	
	public String getUserDivision() {
		return userDivision;
	}
	
	public void setUserFloor( String floor ) {
		userFloor = floor;
	}
	
	public String getUserFloor() {
		return userFloor;
	}

	/**
	 * Fills every address/port pair with random default values. A value
	 * that is already set is only replaced if override is true.
	 * @param override True if default values should override changed values.
	 */
	public void resetDefaults (boolean override) {
		// The pairs are reset in a fixed order, primary to senary, and each draws new random
		// values, so a call with override true changes all twelve fields.
		resetPrimaryPair( override );
		resetSecondaryPair( override );
		resetTertiaryPair( override );
		resetQuaternaryPair( override );
		resetQuinaryPair( override );
		resetSenaryPair( override );
	}
	
	/**
	 * Reset defaults for the pair Name & Email
	 * @param override True if default values should override changed values.
	 */
	public void resetPrimaryPair( boolean override ) {
		// A field is refilled when it is null or override is true; with override false, an
		// existing userName is kept and only null fields get defaults.
		if ( this.getUserName() == null || override == true ) {
			this.setUserName( DataUtil.intToIpAddress( NetAddressUtils.randomAudioPort() ) );
		}
		if ( this.getUserEmail() == null || override == true ) {
			// The even video port is converted to its decimal text, so a port of 5004 is stored as
			// the string 5004.
			this.setUserEmail( NetAddressUtils.randomEvenVideoPort() + "");
		}
	}

	/**
	 * Reset defaults for the pair AltWebsite & Nickname
	 * @param override True if default values should override changed values.
	 */
	public void resetSecondaryPair( boolean override ) {
		// Same rule as the primary pair; here the address goes to userAltWebsite and the port to
		// userNickname.
		if ( this.getUserAltWebsite() == null || override == true ) {
			this.setUserAltWebsite( DataUtil.intToIpAddress( NetAddressUtils.randomAudioPort() ) );
		}
		if ( this.getUserNickname() == null || override == true ) {
			this.setUserNickname( NetAddressUtils.randomEvenVideoPort() + "");
		}
	}

	/**
	 * Reset defaults for the pair Phone & Location
	 * @param override True if default values should override changed values.
	 */
	public void resetTertiaryPair( boolean override ) {
		// Same rule; address to userPhone, port to userLocation.
		if ( this.getUserPhone() == null || override == true ) {
			this.setUserPhone( DataUtil.intToIpAddress( NetAddressUtils.randomAudioPort() ) );
		}
		if ( this.getUserLocation() == null || override == true ) {
			this.setUserLocation( NetAddressUtils.randomEvenVideoPort() + "");
		}
	}

	/**
	 * Reset defaults for the pair Organization & Title
	 * @param override True if default values should override changed values.
	 */
	public void resetQuaternaryPair( boolean override ) {
		// Same rule; address to userOrg, port to userTitle.
		if ( this.getUserOrg() == null || override == true ) {
			this.setUserOrg( DataUtil.intToIpAddress( NetAddressUtils.randomAudioPort() ) );
		}
		if ( this.getUserTitle() == null || override == true ) {
			this.setUserTitle( NetAddressUtils.randomEvenVideoPort() + "");
		}
	}

	/**
	 * Reset defaults for the pair Website & Fax
	 * @param override True if default values should override changed values.
	 */
	public void resetQuinaryPair( boolean override ) {
		// Same rule; address to userWebsite, port to userFax.
		if ( this.getUserWebsite() == null || override == true ) {
			this.setUserWebsite( DataUtil.intToIpAddress( NetAddressUtils.randomAudioPort() ) );
		}
		if ( this.getUserFax() == null || override == true ) {
			this.setUserFax( NetAddressUtils.randomEvenVideoPort() + "");
		}
	}

	/**
	 * Reset defaults for the pair Mobile & Pager
	 * @param override True if default values should override changed values.
	 */
	public void resetSenaryPair( boolean override ) {
		// Same rule; address to userMobile, port to userPager.
		if ( this.getUserMobile() == null || override == true ) {
			this.setUserMobile( DataUtil.intToIpAddress( NetAddressUtils.randomAudioPort() ) );
		}
		if ( this.getUserPager() == null || override == true ) {
			this.setUserPager( NetAddressUtils.randomEvenVideoPort() + "");
		}
	}

	/**
	 * Returns the names of the scopes that contain every address set in
	 * the given config.
	 * @param config The config to test.
	 * @return Enumeration of the matching names from SCOPE_NAMES.
	 */
	public static Enumeration getAllScopeNames(PortConfig config) {
		// Reads the first member of each of the six pairs, the fields the reset methods fill with
		// addresses; the second members hold ports and are not tested.
		String userName = config.getUserName();
		String userAltWebsite = config.getUserAltWebsite();
		String userPhone = config.getUserPhone();
		String userOrg = config.getUserOrg();
		String userMobile = config.getUserMobile();
		String userWebsite = config.getUserWebsite();

		Vector sources = new Vector();

		// Null fields are skipped; if all six are null the vector is empty, and filterScopes
		// returns every scope name, since each count of 0 equals the size 0.
		if (userName!=null)
			sources.add( userName );
		if (userAltWebsite!=null)
			sources.add( userAltWebsite );
		if (userPhone!=null)
			sources.add( userPhone );
		if (userOrg!=null)
			sources.add( userOrg );
		if (userMobile!=null)
			sources.add( userMobile );
		if (userWebsite != null)
			sources.add( userWebsite );
		
		return PortConfig.filterScopes(sources);
	}
	
	
	/**
	 * With no media, every scope name is returned.
	 */
	public static Enumeration getScopeNamesOf(SessionDescription s) {
		
		// One address per media entry, in order; s.media must not be null.
		String[] sources = new String[s.media.length];
		
		for (int i=0; i< sources.length; i++) 
			sources[i] = s.media[i].getAddress();
		
		return PortConfig.filterScopes(sources);
		
	}
	
	public static boolean isValidScopeAddress(String inputStr) {
		if (inputStr != null) {
			long ipAddr = DataUtil.ipAddressToLong(inputStr);
			// Returns true as soon as any scope range holds the address; null input returns false
			// without parsing.
			for (int i=0; i<SCOPE_NAMES.length; i++) {
				if ((int)ipAddr >= SCOPE_RANGES[i][0] && (int)ipAddr <= SCOPE_RANGES[i][1]) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isAddressInScope(String inputStr, String scopeStr) {
		if (inputStr != null && scopeStr != null) {
			long ipAddr = DataUtil.ipAddressToLong(inputStr);
			for (int i=0; i<SCOPE_NAMES.length; i++) {
				// scopeStr must equal a full SCOPE_NAMES entry, including its range text; a name
				// that matches nothing gives false even for an in-scope address.
				if (scopeStr.equals(SCOPE_NAMES[i]) && (int)ipAddr >= SCOPE_RANGES[i][0] && (int)ipAddr <= SCOPE_RANGES[i][1]) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static Enumeration filterScopes(Vector addresses) {
		// occurance[j] counts how many addresses fall inside scope j; each element must be a
		// String or the cast throws ClassCastException.
		int[] occurance = new int[SCOPE_NAMES.length];
		
		for (int j=0; j<SCOPE_NAMES.length; j++) {
			
			Enumeration en = addresses.elements();
			while (en.hasMoreElements()) {
				long ipAddr = DataUtil.ipAddressToLong((String)en.nextElement());
	    		
				if (((int)ipAddr >= SCOPE_RANGES[j][0]) && ((int)ipAddr <= SCOPE_RANGES[j][1])) {
					occurance[j]++;
	    		}
	    	}
	    }
		
		// Load matching scopes into local vector
		Vector goodAddresses = new Vector();
		for (int j=0; j<occurance.length; j++) 
			if (occurance[j] == addresses.size()) 
				goodAddresses.add(new String(SCOPE_NAMES[j]));
		
		return goodAddresses.elements();
	}

	
	/**
	 * Same counting as the Vector version, over an array; an empty array gives every scope name.
	 */
	public static Enumeration filterScopes(String[] addresses) {
		int[] occurance = new int[SCOPE_NAMES.length];
		
		for (int j=0; j<SCOPE_NAMES.length; j++) {
			
			for (int i=0; i < addresses.length; i++) {
					// Duplicates are counted once per occurrence, so they still add up to the
					// array length when all lie in the scope.
					long ipAddr = DataUtil.ipAddressToLong(addresses[i]);

					if (((int)ipAddr >= SCOPE_RANGES[j][0]) && ((int)ipAddr <= SCOPE_RANGES[j][1])) {
						occurance[j]++;
		    		}
	    	}
	    }
		
		// Load matching scopes into local vector
		Vector goodAddresses = new Vector();
		for (int j=0; j<occurance.length; j++) 
			if (occurance[j] == addresses.length) 
				goodAddresses.add(new String(SCOPE_NAMES[j]));
		
		return goodAddresses.elements();
	}
	
	
}
