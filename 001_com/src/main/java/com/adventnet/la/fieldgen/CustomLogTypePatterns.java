/*
 * Holds the regex-based parsing setup of one log type and applies it to a message, filling a
 * Hashtable of extracted fields. Static lists hold the common named patterns shared by all
 * instances, plus the names and format ids of non-default types that drive tagging checks; the
 * constructor, rename and mapping setters keep those lists updated. Each instance keeps its own
 * patterns as PatternStorer objects keyed by id, groups them under CustomPatternCriteria objects
 * by criteria string, and for default types pushes its field names and open attribute keys into
 * the indexing API. parseByCustomPattern runs identity rules, type attributes, configured common
 * patterns, exclusions, aliases and then criteria-gated patterns, in that order.
 */
package com.adventnet.la.fieldgen;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Instances of this class are specific to a custom logtype.
 **/
public class CustomLogTypePatterns {
	private String logType=null;
    private String origLogTypeName=null;
	/**
	 * Custom patterns of this type keyed by pattern id; putting a pattern under an existing id
	 * replaces the earlier storer.
	 */
	private HashMap <Integer,PatternStorer> patternStorerMap =null;
	private int maxId=0;
	private long formatId=-1;
	
	/**
	 * Union of field names of all stored patterns and configured common patterns. reloadFieldNames
	 * swaps in a new set instead of clearing this one, so a set taken earlier from
	 * getAllFieldNames stops seeing later changes.
	 */
	private LinkedHashSet <String> allFieldNames=null;
	/**
	 * Ids whose storer is flagged as an identity rule; addPatternDetails, toggleIdentityPattern
	 * and removePatternDetails keep it in step with each storer's flag.
	 */
	private List <Integer> identityRuleIds=null;
	private String dateTimePattern;
	/**
	 * Criteria string to criteria object. Insertion order sets the order parseByCustomPattern
	 * evaluates them, and the key "-" is run there without a criteria check.
	 */
	private LinkedHashMap <String,CustomPatternCriteria> criteriaObjMap=null;
	private boolean defaultType = false;
	private boolean keyValOrCsvType = false;
	/**
	 * Constant key/value pairs copied into every message parsed by parseByCustomPattern.
	 */
	private HashMap <String,String> typeOpenAttributes =null;
	/**
	 * Keys of type attributes and pattern attributes together, pushed to the indexing API along
	 * with field names.
	 */
	private HashSet<String> allOpenAttributeKeys=null;
	/**
	 * -1 means not tagged; isTagged tests for a value above -1.
	 */
	private long mappingFormatId = -1;
	/**
	 * Shared by all instances. These hold the names of non-default types, the format ids that can
	 * still be tagging destinations, and the ids other types are mapped to. tagMasters can hold
	 * one id several times, once per mapped type.
	 */
	private static List <String> customLogTypeNames = new ArrayList<>();
	private static List <Long> tagDestiFormatIds = new ArrayList<>();
	private static List <Long> tagMasters = new ArrayList<>();
	private static final Logger LOGGER = Logger.getLogger(CustomLogTypePatterns.class.getName());
	/**
	 * Ids of common patterns this type applies, in the order they were configured.
	 */
	private List <Integer> configuredDefaultPatternIds=null;

	/**
	 * Maps an extracted field name to the name it is stored under after parsing.
	 */
	private HashMap aliasFields=null;
	private HashSet<String> excludedFieldNames=new HashSet<String>();
	/**
	 * Default types are not added to the static name and destination lists here, so they are not
	 * counted by isTaggable.
	 */
	public CustomLogTypePatterns(String logType,long formatId,int maxId,boolean isDefaultType){
		this.logType=logType;
		this.defaultType = isDefaultType;
		if(!defaultType){
			this.customLogTypeNames.add(logType);
			this.tagDestiFormatIds.add(formatId);
		}
		this.maxId=maxId;
		this.formatId=formatId;
		this.patternStorerMap= new HashMap<>();
		this.allFieldNames= new LinkedHashSet<>();
		this.identityRuleIds= new ArrayList<>();
		this.criteriaObjMap = new LinkedHashMap<>();
		this.typeOpenAttributes = new HashMap<>();
		this.allOpenAttributeKeys = new HashSet<>();
		this.configuredDefaultPatternIds = new ArrayList<>();
		aliasFields=new HashMap<>();
	}
	
	/**
	 * Parallel lists: position i of commonNPatternIds is the id of the pattern at position i of
	 * commonNPatternList, and lookups find a pattern by indexOf on the ids.
	 */
	private static List<NamedPattern> commonNPatternList = new ArrayList<>();
	private static List<Integer> commonNPatternIds = new ArrayList<>();
	private static LinkedHashSet <String> commonFieldNames = new LinkedHashSet<>();
	/**
	 * Caps repeat matches in applyCommonPattern: after the first match at most three more are
	 * read, four in all.
	 */
	private static final int MAX_LIMIT = 3;


	/**
	 * Compiles before touching any list, so a pattern that fails to compile is printed and
	 * skipped, and the parallel lists stay aligned. Field names of all common patterns go into one
	 * pooled set.
	 */
	public static void addCommonPatterns(int id, String pattern,List fieldNames) {
		try {
			NamedPattern npattern=NamedPattern.compile(pattern);
			commonNPatternIds.add(id);
			commonNPatternList.add(npattern);
			commonFieldNames.addAll(fieldNames);
			LOGGER.log(Level.INFO,"Default Pattern - {0} is added with fieldNames - {1}",new Object []{pattern,fieldNames});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static Set<String> getCommonFieldNames() {
	    return Collections.unmodifiableSet(commonFieldNames);
    }
	/**
	 * Runs each common pattern over the message into one shared results map, with no alias map. It
	 * returns, in registration order, the ids of the patterns that stored at least one non-blank
	 * value.
	 */
	public static List<Integer> applyAllCommonPatterns(String message, Map results ) {
		InterruptibleCharSequence charSeq = new InterruptibleCharSequence(message);
		TimedPatternValidator timedPattern = new TimedPatternValidator();
		List<Integer> matchingDefPatternIds=new ArrayList<>();

		for( int i=0; i<commonNPatternList.size(); i++ ) {
			NamedPattern npattern = commonNPatternList.get(i);
			boolean gotMatches=applyCommonPattern(results,message,charSeq,npattern,timedPattern,null);
			if(gotMatches){
				matchingDefPatternIds.add(commonNPatternIds.get(i));
			}
		}
		return matchingDefPatternIds;
	}

	/**
	 * Stores each named group of up to four successive matches into resultMap. Repeated matches
	 * get numbered keys, and the method reports whether any non-blank value was stored. A non-null
	 * aliasMap turns on duplicate-value skipping for groups it does not list.
	 */
	private static boolean applyCommonPattern(Map resultMap,String message,InterruptibleCharSequence charSeq,NamedPattern npattern,TimedPatternValidator timedPatternValidator,HashMap<String,String> aliasMap){
		try {
			NamedMatcher nmatcher = npattern.matcher(charSeq);
			List <String> groupNames = npattern.groupNames();
			boolean gotAtleast1Field = false;
			boolean doAliasReplacement = (aliasMap != null);
			// The first match is found under a time limit of 200; if it fails or times out,
			// nothing is stored and false is returned.
			if( timedPatternValidator.matchPatternWithTimeOut(charSeq,npattern,nmatcher,200) ) {
				int findStart=0;
				// loopCount counts matches that had named values and decides key suffixes.
				// matchedCount counts later finds against MAX_LIMIT.
				int loopCount=1;
				int matchedCount=0;
				do {
					Map <String,String> matchedVals = nmatcher.namedGroups();
					// A match with no named values still moves findStart. If the end did not
					// advance past findStart, the loop stops, so it cannot keep finding the same
					// empty spot.
					if(matchedVals.isEmpty()){
						LOGGER.log(Level.FINER,"Inside applyAllCommonPatterns, namedResultMap isEmpty & Next Find Start = {0}",nmatcher.end());
						if(nmatcher.end()==findStart)
						{
							break;
						}
						findStart = nmatcher.end();
						// In a do-while, continue goes straight to the loop condition, so the next
						// find starts at the updated findStart and loopCount stays the same.
						continue;
					}
					LOGGER.log(Level.FINER,"After applying Default Pattern, Fields parsed = {0} for pattern {1}",new Object[]{matchedVals,npattern.namedPattern()});

					String val;
					Iterator <String> itr = groupNames.iterator();
					int groupNo=0;
					while(itr.hasNext())
					{
						groupNo++;
						String groupName = itr.next();
						val = matchedVals.get( groupName );
						// A null value means the group took no part in this match.
						if( val == null ) continue;

						val = val.trim();

						int valLen = val.length();
						// Values that are blank after trimming are dropped and do not count as a
						// found field.
						if( valLen <= 0 )
						{
							continue;
						}
						//skip patterns and fields which are not configured
						if ((doAliasReplacement) && (!aliasMap.containsKey(groupName)) && (resultMap.containsValue(val))){
							continue;
						}
						gotAtleast1Field = true;
						// On the second match the first match's value is moved under a "1" suffix.
						// Example: group "ip" matched three times yields ip1, ip2 and ip3, and no
						// plain "ip" key remains.
						if(loopCount==2){
							String value=(String)resultMap.remove(groupName);
							if (value!=null){
								resultMap.put(groupName+1, value);
							}
						}
						groupName = (loopCount > 1) ? groupName+loopCount : groupName;
						try{
							resultMap.put( groupName, val ); 
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					// The count is raised once per match, after all its groups are stored.
					loopCount++;

					// The loop goes on only while findStart is inside the message, a further find
					// succeeds and the incremented matchedCount is at most MAX_LIMIT. The counts
					// reach 1, 2 and 3 for matches two to four, and 4 stops it.
					findStart=nmatcher.end();
					
				}while((findStart<message.length()) && ((nmatcher.find(findStart)) && ((++matchedCount)<=MAX_LIMIT)));

			}
			return gotAtleast1Field;
		} catch (Exception e) {
			// Any exception reports false, but values stored before the failure stay in resultMap.
			LOGGER.log(Level.FINER,"Exception while applying a pattern {0} for charseq  {1}",new Object []{npattern.standardPattern(),message});
			return false;
		}
	}


	/**
	 * Merges into the existing alias map; earlier entries not in aliasMap are kept, the same as
	 * addAliasFields.
	 */
	public void setAliasFields(HashMap aliasMap){
		aliasFields.putAll(aliasMap);
	}


	public void addAliasFields(Map aliasFieldsMap) {
		this.aliasFields.putAll(aliasFieldsMap);
	}

	public Map getAliasFields() {
		return Collections.unmodifiableMap(aliasFields);
	}

	/**
	 * Replaces the excluded set, unlike addExcludedFields, which merges into it.
	 */
	public void setExcludedFields(List excl) {
		this.excludedFieldNames =new HashSet<String>();
		this.excludedFieldNames.addAll(excl);
	}

	public void addExcludedFields(List excl) {
		if(this.excludedFieldNames ==null){
			this.excludedFieldNames=new HashSet<>();
		}		
		this.excludedFieldNames.addAll(excl);
	}	

	public Collection<String> getExcludedCommonFields(){
		return Collections.unmodifiableCollection(excludedFieldNames);
	}

	public String getLogTypeName(){
		return logType;
	}

	/**
	 * Removes the first occurrence of the old name from the shared list and appends the new one,
	 * so the renamed type moves to the end.
	 */
	public void setLogTypeName(String newName){
		this.customLogTypeNames.remove(logType);
		this.customLogTypeNames.add(newName);
		this.logType=newName;
	}

	public void removeFromCustomLogTypeNames(){
		this.customLogTypeNames.remove(logType);
	}
	
    public long getMappingFormatId()
	{
		return this.mappingFormatId;
	}

    /**
     * A value above -1 tags this type. Its own formatId leaves the destination list and the target
     * id is recorded as a master. Any other value drops one occurrence of the previous target from
     * the masters and puts this formatId back as a destination if it is absent.
     */
    public void setMappingFormatId(long mappingFormatId)
	{
		if(mappingFormatId>-1){
			this.mappingFormatId = mappingFormatId;
			this.tagDestiFormatIds.remove(this.formatId);
			this.tagMasters.add(mappingFormatId);
		}
		else{
			this.tagMasters.remove(this.mappingFormatId);
			this.mappingFormatId = mappingFormatId;
			if(!this.tagDestiFormatIds.contains(this.formatId)){this.tagDestiFormatIds.add(this.formatId);}
		}
	}
	/**
	 * Each id is recorded before its pattern is looked up, so it stays configured even if the
	 * lookup fails. A string that does not parse is printed and skipped.
	 */
	public void setDefaultPatternIds(List <String> defPatternIds){

		for(String defPatternId : defPatternIds)
		{
			try{
				int patternId = Integer.parseInt(defPatternId);
				this.configuredDefaultPatternIds.add(patternId);
				// indexOf gives -1 for an id that addCommonPatterns did not register, and get(-1)
				// then throws into the catch below.
				NamedPattern npattern = commonNPatternList.get(commonNPatternIds.indexOf(patternId));
				if(npattern!=null){
					List <String> grpNames = npattern.groupNames();
					allFieldNames.addAll(grpNames);
				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public static List <Long> getTagDestiFormatIdList(){
		return Collections.unmodifiableList(tagDestiFormatIds);
	}

	/**
	 * True only when there are at least two possible destinations, this type is one of them, and
	 * no other type is mapped to it.
	 */
	public boolean isTaggable(){
		return  tagDestiFormatIds.size() > 1 && tagDestiFormatIds.contains(formatId) && !tagMasters.contains(formatId);
	}

	public boolean isTagged(){
		return this.mappingFormatId>-1;
	}

	/**
	 * Order follows the HashMap's iteration over ids, not the order the patterns were added.
	 */
	public List getAllPatterns(){
		List <PatternStorer> storerList = new ArrayList<>(patternStorerMap.values()) ;
		List allPatterns = new ArrayList<>() ;
		for(PatternStorer storer : storerList){
			allPatterns.add(storer.getPattern()) ;
		}
		return allPatterns;
	}

	public static  List <String> getAllCustomLogTypeNames() {
		return Collections.unmodifiableList(customLogTypeNames);
	}

	public long getFormatId(){
		return this.formatId;
	}

	public String getOrigLogTypeName(){
		return origLogTypeName;
	}

	public void setKeyValOrCsvType(boolean keyValOrCsvType){
		this.keyValOrCsvType=keyValOrCsvType;
	}
	/**
	 * Names ending in either suffix set the key-value or CSV flag. This method only sets it and
	 * never clears it.
	 */
	public void setOrigLogTypeName(String origLogTypeName){
		this.origLogTypeName=origLogTypeName;
		if( origLogTypeName.endsWith("KEY_VALUE_PAIR") || origLogTypeName.endsWith("Comma_Separated")){
			keyValOrCsvType=true;
		}
	}

	public boolean isKeyValOrCsvType(){
		return keyValOrCsvType;
	}

	public void setMaxId(int id){
		maxId=id;		
	}

	public int getMaxId(){
		return maxId;		
	}

	/**
	 * Each change to open attributes pushes the combined field list again; addFieldsToIndexingAPI
	 * acts only for default types.
	 */
	public void addTypeOpenAttribute(String key,String val){
		this.typeOpenAttributes.put(key,val);
		this.allOpenAttributeKeys.add(key);
		addFieldsToIndexingAPI();
	}

	public void removeTypeOpenAttribute(String key){
		this.typeOpenAttributes.remove(key);
		this.allOpenAttributeKeys.remove(key);
		addFieldsToIndexingAPI();
	}

	public void removeAllTypeOpenAttributes() {
		this.allOpenAttributeKeys.removeAll(this.typeOpenAttributes.keySet());
		this.typeOpenAttributes.clear();
		addFieldsToIndexingAPI();
	}

	/**
	 * An unknown pattern id is logged at SEVERE and changes nothing.
	 */
	public void addPatternOpenAttribute(int patternId,String key,String val){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer!=null){
			pStorer.addPatternOpenAttr(key,val);
			this.allOpenAttributeKeys.add(key);
			addFieldsToIndexingAPI();
		}
		else{
			LOGGER.log(Level.SEVERE,"PatternStorer Object is null for patternId : {0}",patternId);
		}

	}

	public void removePatternOpenAttribute(int patternId,String key){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer!=null){
			pStorer.removeOpenAttr(key);
			this.allOpenAttributeKeys.remove(key);
			addFieldsToIndexingAPI();
		}
		else{
			LOGGER.log(Level.SEVERE,"PatternStorer Object is null during removePatternOpenAttribute for patternId : {0}",patternId);
		}
	}


	public void removeAllPatternOpenAttributes(int patternId) {
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer!=null){
			this.allOpenAttributeKeys.removeAll(pStorer.patternOpenAttrs.keySet());
			pStorer.patternOpenAttrs.clear();
			addFieldsToIndexingAPI();
		}
		else{
			LOGGER.log(Level.SEVERE,"PatternStorer Object is null during removeAllPatternOpenAttributes for patternId : {0}",patternId);
		}
	}

	public Set getAllOpenAttributes(){
		return Collections.unmodifiableSet(this.allOpenAttributeKeys);
	}

	/**
	 * Keys of length one or less, such as "-", are left out, so only real criteria strings are
	 * listed.
	 */
	public List <String> getAvailableCriterias(){
		List <String> criteriaList = new ArrayList<String>();
		criteriaList.addAll(this.criteriaObjMap.keySet());
		Iterator <String> itr = criteriaList.iterator();
		while(itr.hasNext())
		{
			String critStr = itr.next();
			if(critStr.length()<=1)
			{
				itr.remove();
			}
		}
		return criteriaList;
	}

	public void setPatternOrder(String criteriaStr,String patternOrder){
		CustomPatternCriteria pCriteria= this.criteriaObjMap.get(criteriaStr);
		if(pCriteria!=null)
		{
			pCriteria.setPatternIdOrder(patternOrder);
		}
	}

	public String getPatternOrder(String criteriaStr){
		CustomPatternCriteria pCriteria= this.criteriaObjMap.get(criteriaStr);
		if(pCriteria!=null)
		{
			return pCriteria.getPatternIdOrder();	
		}
		// An unknown criteria string gives an empty order.
		return "";
	}

	public boolean isDefaultType(){
		return this.defaultType;
	}

	public List <Integer> getIdentityRuleIds(){

		return Collections.unmodifiableList(this.identityRuleIds);
	}

	/**
	 * Returns 2 for an unknown id, 1 if the pattern is now an identity rule and 0 if it no longer
	 * is.
	 */
	public int toggleIdentityPattern(int patternId){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer==null ){
			return 2;
		}
		boolean isIdenti = pStorer.toggleIdentityRule();
		if(isIdenti){
			this.identityRuleIds.add(patternId);	
		}
		else{
			// Boxing selects List.remove(Object), which removes the id by value; remove(int) would
			// treat it as a position.
			this.identityRuleIds.remove(new Integer(patternId));
		}
		return isIdenti?1:0;
	}


	public boolean isIdentityRule(int patternId){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer==null ){
			return false;
		}
		return pStorer.isIdentiRule();
	}


	/**
	 * Returns the live set, so callers see and can change this type's field names.
	 */
	public LinkedHashSet <String> getAllFieldNames(){
		return this.allFieldNames;
	}

	/**
	 * An unknown id gives a new empty list; getCriteriaStr and getPattern give "-" instead.
	 */
	public List getFieldNames(int patternId){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer==null ){
			return new ArrayList();
		}
		return pStorer.getFieldNames();
	}

	public String getCriteriaStr(int patternId){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer==null ){
			return "-";
		}
		return pStorer.getCriteria();
	}

	public String getPattern(int patternId){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer==null ){
			return "-";
		}
		return pStorer.getPattern();
	}

	/**
	 * Returns the storer's own map, so changes to it change the attributes added on match.
	 */
	public HashMap <String,String> getAttributesMap(int patternId){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer==null ){
			return null;
		}
		return pStorer.getAttributesMap();
	}


	/**
	 * Renames a field, or turns its group non-capturing when the new name is blank. The field set
	 * is then rebuilt and the pattern text is returned. The storer may have removed its own
	 * pattern along the way.
	 */
	public String editFieldNameAndGetNewPattern(int patternId, String oldFieldName, String newFieldName){
		PatternStorer pStorer = this.patternStorerMap.get(patternId);
		if(pStorer==null ){
			return null;
		}
		pStorer.editFieldNameAndGetNewPattern(oldFieldName,newFieldName);
		reloadFieldNames();
		return pStorer.getPattern();
	}

	/**
	 * Rebuilds the field set from every stored pattern and every configured common pattern whose
	 * id resolves. Unresolved ids are printed and skipped. For default types the new set is then
	 * pushed to the indexing API.
	 */
	private void reloadFieldNames()
	{
		LinkedHashSet fields= new LinkedHashSet<>();
		List <PatternStorer> l= new ArrayList( this.patternStorerMap.values() );
		for(PatternStorer obj: l ){
			fields.addAll( obj.getFieldNames() );
		}
		for(Integer defPatId:configuredDefaultPatternIds)
		{
			try{
				NamedPattern npattern = commonNPatternList.get(commonNPatternIds.indexOf(defPatId));
				if(npattern!=null){
					List <String> grpNames = npattern.groupNames();
					fields.addAll(grpNames);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		this.allFieldNames=fields;
		if(this.defaultType){
			addFieldsToIndexingAPI();
		}
		LOGGER.log(Level.FINER,"reloadedFieldNames ={0} & logType = {1}",new Object []{this.allFieldNames,logType});
	}


	public void setDateTimePattern(String dateTimePattern){
		this.dateTimePattern=dateTimePattern;
	}

	public String getDateTimePattern(){
		return this.dateTimePattern;
	}

	public void addCriteriaObjToMap(CustomPatternCriteria critObj){
		this.criteriaObjMap.put(critObj.getCriteriaStr(),critObj);
	}

	/**
	 * Registers a pattern under patternId and returns the updated comma-separated order of its
	 * criteria. The result is null unless both criteriaStr and jsonCriteriaStr are given. A
	 * criteria object is created on first use of its string and shared by later patterns with the
	 * same string.
	 */
	public String addPatternDetails(int patternId, String patternName, String pattern,List fieldNames,String criteriaStr,String jsonCriteriaStr,boolean isIdentiRule){
		String patternIdOrder=null;
		this.allFieldNames.addAll(fieldNames);
		// The storer compiles the pattern in its constructor, so an invalid regex throws here,
		// after the field names were already added.
		PatternStorer storer = new PatternStorer(patternName,pattern,fieldNames,isIdentiRule,patternId);
		if(criteriaStr!=null){
			storer.setCriteria(criteriaStr);
			if(jsonCriteriaStr!=null)
			{
				CustomPatternCriteria critObj = this.criteriaObjMap.get(criteriaStr);
				if(critObj==null)
				{
					critObj = new CustomPatternCriteria(criteriaStr,jsonCriteriaStr);
					this.criteriaObjMap.put(criteriaStr,critObj);
				}
				critObj.appendPatternOrder(patternId);
				critObj.addCriteriaBasedFields(fieldNames);
				patternIdOrder= critObj.getPatternIdOrder();
			}
		}
		// The storer goes into the map only after criteria wiring, then identity tracking and the
		// indexing push follow.
		this.patternStorerMap.put(patternId,storer);
		if(isIdentiRule){
			this.identityRuleIds.add(patternId);
		}
		addFieldsToIndexingAPI();
		return patternIdOrder;
	}

	/**
	 * Only for default types, it merges the indexing API's existing field list for this type with
	 * all field names and open attribute keys and stores the result back.
	 */
	private void addFieldsToIndexingAPI(){
		if(this.defaultType){
			List allFields = new ArrayList();		
			Map <String,List> allDefaultColMap = LogIndexingAPI.getInstance().getFieldNameMap();
			// The lower-cased type name is used if the API knows it, otherwise the format id as
			// text. Example: type "Apache" with an "apache" entry uses "apache"; else formatId 12
			// uses "12".
			String key = allDefaultColMap.containsKey(this.logType.toLowerCase()) ? this.logType.toLowerCase() :  this.formatId+""; 
			if(allDefaultColMap.containsKey(key))
			{
				allFields.addAll(allDefaultColMap.get(key));
				allFields.addAll(this.allFieldNames);
				allFields.addAll(this.allOpenAttributeKeys);
				LogIndexingAPI.getInstance().addFieldNameMapValues(key.toLowerCase(), new ArrayList(allFields));
			}
		}
	}

	/**
	 * Removes the storer and its identity flag, detaches it from its criteria and rebuilds field
	 * names. It returns the criteria string, or "" when the id is unknown or has no criteria.
	 */
	public String removePatternDetails(int patternId){
		PatternStorer pStorer = this.patternStorerMap.remove(patternId);
		if(pStorer==null ){
			return "";
		}
		if(pStorer.isIdentiRule())
		{
			this.identityRuleIds.remove(new Integer(patternId));
		}
		String critStr = pStorer.removePattern();
		reloadFieldNames();
		return critStr;
	}

	public boolean isIdentityMatched(String msg)
	{
		return isIdentityMatched(msg,null);
	}

	/**
	 * Tries identity rules in list order. Without a data map it stops at the first match; with one
	 * it runs every rule so each can add its fields.
	 */
	public boolean isIdentityMatched(String msg,Hashtable identityMatchedData)
	{
		boolean identityMatched=false;
		List <Integer> identityRules = getIdentityRuleIds();

		for(int id : identityRules)
		{
			String identityPattern = getPattern(id);
			boolean status = SystemCustomPatternHandler.getInstance().matchPattern(msg,identityPattern,identityMatchedData);
			// Works as a logical OR: once a rule matched, later failures do not reset the result.
			if(status && !identityMatched)
			{
				identityMatched=status;
			}
			if(identityMatched && identityMatchedData==null)
			{
				// Without a data map to fill, one matching identification rule is enough
				break;
			}	
		}
		return identityMatched;
	}

	public void parseByCustomPattern(Hashtable data,String msg){
		if(data == null)
		{
			return;
		}
		long startTime = System.currentTimeMillis();
		// Identity rules run first so their fields are in data before any criteria check; the
		// boolean result is not used here.
		isIdentityMatched(msg,data);
		if(!this.typeOpenAttributes.isEmpty())
		{
			data.putAll(this.typeOpenAttributes);
		}
	
		TimedPatternValidator validator = SystemCustomPatternHandler.getInstance().getTimedPatternValidator();
		InterruptibleCharSequence charSeq = new InterruptibleCharSequence(msg);

		for(Integer defPatternId:configuredDefaultPatternIds)
		{
			try{
				// Each common pattern gets a fresh result map, so alias-based duplicate skipping
				// looks only at that pattern's own matches.
				NamedPattern npattern = commonNPatternList.get(commonNPatternIds.indexOf(defPatternId));
				HashMap resultMap = new HashMap();
				applyCommonPattern(resultMap,msg,charSeq,npattern,validator,aliasFields);
				if(!resultMap.isEmpty()){
					data.putAll(resultMap);
				}

			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
		// Exclusion runs after identity rules, type attributes and common patterns but before
		// criteria patterns, so fields added later are not removed.
		if(excludedFieldNames!=null){
			data.keySet().removeAll(excludedFieldNames); 
		}
		// Renames each alias key in place. Example: with alias {"src" -> "source_ip"}, a parsed
		// "src" value ends up only under "source_ip".
		Iterator<Map.Entry<String, String>> aliasItr = aliasFields.entrySet().iterator();
		while(aliasItr.hasNext()){
			Map.Entry<String, String> entry = aliasItr.next();
			Object val=data.remove(entry.getKey());
			if(val!=null){
				data.put(entry.getValue(),val);
			}
		}
		// Patterns under "-" run with no criteria check. The other criteria are then tested
		// against data as it stands, so they can use fields from all earlier steps, including
		// earlier criteria groups.
		CustomPatternCriteria pCritObj =criteriaObjMap.get("-");
		matchAllCriteriaBasedPatterns(msg,pCritObj,data,false);
		Iterator<Map.Entry<String, CustomPatternCriteria>> itr = criteriaObjMap.entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry<String, CustomPatternCriteria> entry = itr.next();
			if(!"-".equals(entry.getKey()))
			{
				pCritObj = (CustomPatternCriteria)entry.getValue();
				matchAllCriteriaBasedPatterns(msg,pCritObj,data,true);
			}
		}
		LOGGER.log(Level.FINER,"Time Taken for Parsing the Message : {0} with Custom Patterns -> {1} mSec",new Object[]{msg,System.currentTimeMillis()-startTime});
	}

	/**
	 * A separate path that uses each storer's compiled pattern with a same-thread limit of 500.
	 * Every criteria entry, "-" included, is gated by isCriteriaMatched against data.
	 */
	public void applyPatterns(Hashtable data,String msg){
		for(Map.Entry<String,CustomPatternCriteria> entry : criteriaObjMap.entrySet())
		{
			CustomPatternCriteria criteria = (CustomPatternCriteria)entry.getValue();

			if(criteria.isCriteriaMatched(data))
			{
				for(String id: criteria.getPatternIdOrder().split(","))
				{
					(patternStorerMap.get(Integer.parseInt(id))).matchPatternWithSameThreadTimeOut(data,msg,500);
				}
			}
		}
	}

	/**
	 * Runs every pattern of one criteria in its stored order, passing the message through the
	 * shared handler. When checkCriteria is set and the criteria fails against data, nothing runs.
	 * A null criteria does nothing.
	 */
	private void matchAllCriteriaBasedPatterns(String msg,CustomPatternCriteria pCritObj,Hashtable data,boolean checkCriteria)
	{
		if(pCritObj!=null )
		{
			if(checkCriteria)
			{
				boolean status = pCritObj.isCriteriaMatched(data);
				LOGGER.log(Level.FINER,"During matchAllCriteriaBasedPatterns, Criteria Matched = {0}",status);
				if(!status){
					return;
				}
			}
			String patternOrder = pCritObj.getPatternIdOrder();
			// The order is a comma-separated id list; "3,7" runs pattern 3 then 7, and all are
			// tried even after a match.
			String[] patternIds= patternOrder.split(",");
			for(String id : patternIds)
			{
				int patternId = Integer.parseInt(id);
				boolean matched = SystemCustomPatternHandler.getInstance().matchPattern(msg,getPattern(patternId),data);
				LOGGER.log(Level.FINER,"Pattern : {0} matching status = {1}, for HashMap Data = {2}",new Object[]{getPattern(patternId),matched,data});
				if(matched)
				{
					// Attributes are added after the handler's fields, so an attribute with the
					// same key replaces the extracted value.
					HashMap attrMap = (patternStorerMap.get(patternId)).getAttributesMap();
					if(!attrMap.isEmpty())
					{
						data.putAll(attrMap);	
						LOGGER.log(Level.FINER,"Matched Named Regex Attribute Map = {0}",attrMap);
					}
					else
					{
						LOGGER.log(Level.FINER,"Got Empty Named Regex AttributesMap");	
					}
				}
			}
		}
	}


	/**
	 * Non-static, so it reads the outer criteriaObjMap and logType and can call
	 * removePatternDetails on the enclosing type.
	 */
	private class PatternStorer{
		private String pattern =null;
		/**
		 * Kept as the list passed in, not a copy, so edits here and by the caller affect each
		 * other.
		 */
		private List fieldNames =null;
		private String patternName=null;
		private String criteria=null;
		private boolean isIdentiRule=false;
		private HashMap<String,String> patternOpenAttrs =null;
		private int patternId;
		private NamedPattern namedPattern =null;//this is used to store the compiled pattern, this helps to increase the pattern matching speed.
		/**
		 * Counts timeouts of matchPatternWithSameThreadTimeOut; nextTimeOutPrintCount is the total
		 * at which the next warning is logged.
		 */
		private AtomicLong patternTimeOutCountTotal = new AtomicLong(0);
		private long nextTimeOutPrintCount = 1;

		public PatternStorer(String patternName, String pattern,List fieldNames,boolean isIdentiRule,int patternId){
			this.patternName=patternName;
			this.pattern=pattern;
			this.fieldNames =fieldNames;
			this.isIdentiRule=isIdentiRule;
			this. patternOpenAttrs = new HashMap<>();
			this.patternId=patternId;
			this.namedPattern = NamedPattern.compile(pattern);

		}

		public String getPattern(){
			return pattern;
		}

		/**
		 * An unmodifiable view; edits go through editFieldNameAndGetNewPattern or
		 * removeCriteriaBasedFieldName.
		 */
		public List getFieldNames(){
			return Collections.unmodifiableList(fieldNames);
		}
		public String getCriteria(){
			return criteria;
		}

		public void removeCriteriaBasedFieldName(String fieldName){
			this.fieldNames.remove(fieldName);
		}

		public boolean toggleIdentityRule()
		{
			isIdentiRule =!isIdentiRule;
			return isIdentiRule;
		}

		public boolean isIdentiRule(){
			return isIdentiRule;
		}

		/**
		 * Edits the pattern text and field list, then recompiles. When the field is removed, the
		 * pattern and its criteria may be dropped entirely.
		 */
		public String editFieldNameAndGetNewPattern(String oldFieldName,String newFieldName){

			
			CustomPatternCriteria critObj= criteriaObjMap.get(criteria);
			LOGGER.log(Level.FINER," FieldName  {0} will be replaced by {1} && it's Pattern : ",new Object[]{oldFieldName,newFieldName,pattern});
			// A blank new name turns the group non-capturing. Example: "(?<ip>\S+)" with old "ip"
			// and new "" becomes "(?:\S+)".
			String replaceStr = newFieldName.trim().length()>0 ?"?<"+newFieldName+">" :"?:";
			String removeStr = "?<"+oldFieldName+">";
			// A named group is preceded by "(", so "?<" cannot sit at position 0; replace changes
			// every occurrence.
			if(pattern.indexOf(removeStr) > 0)
			{
				pattern = pattern.replace(removeStr,replaceStr);
				int oldNameIndex = fieldNames.indexOf(oldFieldName);
				// Removes by value since the argument is a String; the new name takes the old
				// one's position.
				fieldNames.remove(oldFieldName);
				if(newFieldName.length()>0)
				{
					fieldNames.add(oldNameIndex,newFieldName);	
				}
				else
				{
					// A non-identity pattern left with no fields is removed from its type. A
					// criteria with no fields left is dropped unless this pattern is an identity
					// rule.
					if(!isIdentiRule && fieldNames.isEmpty()){
						removePatternDetails(patternId);
					}
					if(critObj!=null)
					{
						critObj.deleteField(oldFieldName);
						if(!isIdentiRule && critObj.getCriteriaBasedFields().isEmpty()){
							criteriaObjMap.remove(criteria);
						}
					}
				}
			}
			// Recompiles even when nothing was replaced, keeping namedPattern in step with
			// pattern.
			this.namedPattern = NamedPattern.compile(pattern);
			return pattern;
		}

		/**
		 * Takes this id out of its criteria's order and fields. The criteria is dropped once its
		 * order is empty, and the criteria string is returned, or "" when there is none.
		 */
		public String removePattern(){
			String critStr=criteria;
			if(criteria!=null){
				CustomPatternCriteria pCrit= criteriaObjMap.get(critStr);
				if(pCrit!=null){


					pCrit.removePatternIdFromOrderStr(patternId);
					pCrit.deleteFields(fieldNames);		
					if(pCrit.getPatternIdOrder().length()==0)
					{
						criteriaObjMap.remove(critStr);
						LOGGER.log(Level.FINER,"Criteria Object is removed from criteriaObjMap, as there is no more patterns under the criteria {0}",critStr);

					}
				}
				// The pattern text is blanked only when a criteria was set.
				this.pattern="";
				return critStr;
			}
			return "";

		}
		
		private void setCriteria(String critStr)
		{	
			this.criteria=critStr;		
		}

		public void addPatternOpenAttr(String key,String val){
			this.patternOpenAttrs.put(key,val);
		}

		public void removeOpenAttr(String key){
			this.patternOpenAttrs.remove(key);
		}

		public HashMap <String,String> getAttributesMap(){
			return this.patternOpenAttrs;
		}

		/**
		 * Looks only at the first find and has no time limit; attributes are put after groups, so
		 * they win on equal keys.
		 */
		public void matchPattern(Map<String,Object> data,String line) {
			NamedMatcher namedMatcher = namedPattern.matcher(line);
			if(namedMatcher.find())
			{
				data.putAll(namedMatcher.namedGroups());
				data.putAll(this.patternOpenAttrs);
			}
		}

		/**
		 * Matches under a time limit in the calling thread. On timeout it leaves data unchanged
		 * and counts the timeout instead of throwing.
		 */
		public void matchPatternWithSameThreadTimeOut(Map<String,Object> data,String line,long timeOutInMillSecond) {
			StateFulCharSequence stateFulCharSequence=new StateFulCharSequence(line);
			NamedMatcher namedMatcher = namedPattern.matcher(stateFulCharSequence);
			try {
				if (TimedPatternValidator.isPatternMatchedUsingStateFullCharSequence(namedMatcher,stateFulCharSequence,timeOutInMillSecond)) {
					
					data.putAll(namedMatcher.namedGroups());
					data.putAll(this.patternOpenAttrs);
				}
			}catch (TimeoutException ignored) {
				// Warnings are thinned out: with the next print at 1 and doubling, logs happen at
				// totals 1, 2, 4 up to 512. Doubling 512 would pass 1000, so the next is 1512,
				// then 2512, and so on.
				if (patternTimeOutCountTotal.incrementAndGet() == nextTimeOutPrintCount) {
					if (nextTimeOutPrintCount * 2 > 1000) {
						nextTimeOutPrintCount += 1000;
					} else {
						nextTimeOutPrintCount = nextTimeOutPrintCount * 2;
					}
					LOGGER.log(Level.WARNING,"Timeout has occurred while matching:  pattern = {0}; patternId = {1}; logtype = {2}; total timeout times = {3}",new Object[]{pattern, patternId, logType, patternTimeOutCountTotal});
				}
			}
		}

		/**
		 * The same as matchPattern but through an InterruptibleCharSequence, so
		 * TimedPatternValidator can stop a match that runs too long.
		 */
		public void matchPattern(Map<String,Object> data,String line,long timeOutInMillSecond) {
			NamedMatcher namedMatcher = namedPattern.matcher(new InterruptibleCharSequence(line));
			if(TimedPatternValidator.isNamedPatternMatched(namedMatcher,timeOutInMillSecond))
			{
				data.putAll(namedMatcher.namedGroups());
				data.putAll(this.patternOpenAttrs);
			}
		}
	}
}
