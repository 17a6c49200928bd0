/*
 * Imports domain-model definitions and jar packages from a zip stream and records the result as a
 * bos_devp_dmimport bill. importZip first reads every entry through readZipFiles. XML files whose
 * root element names a supported entity are converted to objects, checked by checkNumber and
 * linked to an existing record with the same number (and ISV) so they overwrite it. Jar bytes are
 * buffered, and each accepted file adds a log row. Only after reading finishes does executeTran
 * open a new transaction that saves objects, calls onSave, stores jars, resets hot deployment,
 * numbers the log rows and saves the bill, rolling back on any exception.
 */
package kd.bos.domaindefine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.upgrade.ExtJarApi;
import kd.bos.utils.DBDateUtil;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 领域模型导入API
 */
public class DMImportAPI {
	
	private static final String NUMBER = "number";
	private static final String STATUS = "status";
	/**
	 * Root element names accepted as entity types. checkEntityType compares against them ignoring
	 * case, and XML files with any other root are skipped silently.
	 */
	private static final String [] SUPPORT_ENTITY = new String[]{
			"bos_devp_properpty","bos_devp_elementcategory","bos_devp_element",
			"bos_devp_operation","bos_devp_opservice","bos_devp_rule","bos_devp_validation"
			};


	private static Log log = LogFactory.getLog(DMImportAPI.class);
	/**
	 * Converts exported XML into DynamicObject instances in createDomainModelData.
	 */
	private DMImpExpUtil impExpUtil = new DMImpExpUtil();
	/**
	 * 压缩包文件流导入
	 * @param zipFileName 文件名称（格式：*.zip）
	 * @param desc 描述
	 * @param inStream 输入流
	 * @param onSave 保存导入数据后的回调
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public void importZip(String zipFileName,String desc,
			InputStream inStream,Consumer<List<DynamicObject>> onSave) throws IOException, DocumentException {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_devp_dmimport");
		
		DynamicObject importData = (DynamicObject)type.createInstance();
		importData.set("billstatus", "B");
		// The bill number is a freshly generated long id.
		importData.set("billno",ID.genLongIds(1)[0]);
		importData.set("creator_id", RequestContext.get().getCurrUserId());
		importData.set("createdate", DBDateUtil.getDate());
		importData.set("filename", zipFileName);
		importData.set("desc", desc);

		List<DynamicObject> saveList = new ArrayList<>(16);
		List<Map<String,Object>> jarList = new ArrayList<>(16);
		DynamicObjectCollection entrys = importData.getDynamicObjectCollection("entryentity");
		//解压读取zip中的xml与jar
		readZipFiles(inStream, entrys, saveList,jarList);
				
			
		// Reading happens before this transaction, so malformed XML or a failed number check
		// throws before anything is written.
		executeTran(ResManager.loadKDString("保存失败", "DMImportAPI_0","bos-business-dao"),tx->{
			if(!saveList.isEmpty()){
				// Each row is saved with its own type because the list can mix entity types.
				saveList.forEach(row->BusinessDataWriter.save(row.getDynamicObjectType(), new DynamicObject[] {row}));
				if(onSave!=null){
					// The callback runs inside the transaction after all rows are saved, so an
					// exception from it also rolls back those saves.
					onSave.accept(saveList);
				}
			}
			
			for(Map<String,Object> jarData:jarList){
				
				// Uses the same derivation as addJarLog, so the saved jar number matches the
				// logged one.
				String number = getJarNumber((String)jarData.get("filename"));
				byte [] data = (byte [])jarData.get("jar");
				// Empty jar entries still get a log row but are not saved.
				if(data!=null&&data.length>0){
					ExtJarApi.save(number, ResManager.loadKDString("导入", "DMImportAPI_1","bos-business-dao"), data, "mdl", ISVService.getISVInfo().getId());
				}
			}
			
			// The reset runs when the zip had any jar entry, even if all were empty. A failure is
			// rethrown as KDException, which rolls back the transaction.
			if(!jarList.isEmpty()){
				//导入完成后刷新模型包热部署
				try {
					ExtJarApi.reset(RequestContext.get().getAccountId());
				} catch (Exception e) {
					throw new KDException(e, BosErrorCode.nullError,ResManager.loadKDString("重置热部署失败。","DMImportAPI_2","bos-business-dao"));
				}
			}
			
			// 回写序号
			int i=1;
			for(DynamicObject entryRow : importData.getDynamicObjectCollection("entryentity")){
				entryRow.set("seq", i++);
			}
			
			// The bill is saved last, inside the same transaction as the data it records.
			BusinessDataWriter.save(type, new DynamicObject[] {importData});
		});
	}
	
	/**
	 * Fills the three lists in place. Each entry's bytes must be consumed before getNextZipEntry
	 * moves on, and getZipContent and getZipData do this by reading to the entry's end.
	 */
	private void readZipFiles(InputStream inStream,
			DynamicObjectCollection logEntrys,List<DynamicObject> saveList,List<Map<String,Object>> jarData) throws IOException, DocumentException{
		try(ZipArchiveInputStream zipIn = new ZipArchiveInputStream(inStream)){
			ZipEntry zipEntry;
			while((zipEntry = zipIn.getNextZipEntry()) !=null){
				if(!zipEntry.isDirectory()){
					// The suffix tests have no dot, so any name ending in those letters counts,
					// for example "a.xml" or "dataxml". Names include their folder path inside the
					// zip.
					String fileName = zipEntry.getName();					
					//只支持xml与jar，不做文件大小限制
					if(fileName.endsWith("xml")){
						// 读取文件内容
						String xml = getZipContent(zipIn);
						DynamicObject data = createDomainModelData(fileName,xml);
						// An unsupported root element yields null, and the entry is skipped
						// without a log row.
						if(data==null){
							continue;
						}
						
						addXmlLog(logEntrys, fileName, data);
						saveList.add(data);		
					}else if(fileName.endsWith("jar")){
						//处理jar
						addJarLog(logEntrys, fileName);
						Map<String,Object> map = new HashMap<>();
						map.put("filename", fileName);								
						map.put("jar", getZipData(zipIn));
						jarData.add(map);									
						
					}
				}
			}
		}
	}

	/**
	 * Logs a jar entry. Its status is overwrite or new depending on whether T_META_EXT_JAR already
	 * holds the derived number.
	 */
	private void addJarLog(DynamicObjectCollection logEntrys,
			String fileName) {
		DynamicObject entryRow = logEntrys.addNew();
		entryRow.set("type", ResManager.loadKDString("JAR包", "DMImportAPI_3","bos-business-dao"));
		String number = getJarNumber(fileName);
		entryRow.set(NUMBER, number);
		entryRow.set("name", fileName);
		entryRow.set("entryfilename", fileName);
		entryRow.set(STATUS, existsJar(number)?ResManager.loadKDString("覆盖","DMImportAPI_4","bos-business-dao"):ResManager.loadKDString("新增","DMImportAPI_5","bos-business-dao"));
	}

	/**
	 * Status is overwrite when createDomainModelData copied a primary-key snapshot from an
	 * existing record, otherwise new.
	 */
	private void addXmlLog(DynamicObjectCollection logEntrys,String fileName,
			DynamicObject data) {
		DynamicObject entryRow = logEntrys.addNew();
		entryRow.set(NUMBER,data.get(NUMBER));
		entryRow.set("type",data.getDynamicObjectType().getDisplayName().getLocaleValue());
		// The cast assumes the name property of every supported entity holds localized text.
		OrmLocaleValue localeValue = (OrmLocaleValue)data.get("name");
		
		entryRow.set("name",localeValue.getLocaleValue());
		entryRow.set("entryfilename", fileName);
		entryRow.set(STATUS, data.getDataEntityState().getPkSnapshotSet()!=null?ResManager.loadKDString("覆盖","DMImportAPI_4","bos-business-dao"):ResManager.loadKDString("新增","DMImportAPI_5","bos-business-dao"));
	}


	/**
	 * With ISV id "abc" and entry "lib/x.jar" the number is "domainjarabclib/x.jar". Past 100
	 * characters only the last 100 are kept, so the prefix is cut first.
	 */
	private String getJarNumber(String fileName) {
		String number = "domainjar"+ ISVService.getISVInfo().getId()+fileName;
		if(number.length()>100){
			number = number.substring(number.length()-100);
		}
		return number;
	}

	/**
	 * Any row with that number counts; the hash column is read, but only the size of the map is
	 * used.
	 */
	private boolean existsJar(String number) {
		String existSql = "SELECT fnumber,fhash FROM T_META_EXT_JAR WHERE fnumber = ? ";
    	@SuppressWarnings("unchecked")
    	Map<String,Object> numberHash = DB.query(DBRoute.meta, existSql, new Object [] {number},rs->{
			Map<String,Object> map = new HashMap<>(16);
			while(rs.next()){
				map.put(rs.getString(1), rs.getString(2));
			}
			
			return map;
		});
		return numberHash.size()>0;
	
	}
	
	/**
	 * The transaction is always new and independent of any caller's. On exception it is marked for
	 * rollback, logged with msg and rethrown, and try-with-resources closes the handle in both
	 * cases.
	 */
	private void executeTran(String msg,Consumer<TXHandle> action){
		
		try(TXHandle tx  = TX.requiresNew()){
	    	try{
	    		 action.accept(tx);
	    		 tx.commit();
	    	}catch(Exception e){
	    		tx.markRollback();
	            log.error(msg, e);
	            throw e;
	    	}
		}
	}

	
	/**
	 * Queries only ids, then loads the full object for the first id found. If the filters match
	 * several records the rest are ignored, and with no match it returns null.
	 */
	private DynamicObject read(IDataEntityType entityType,QFilter [] filters){
		try(DataSet ds = ORM.create().queryDataSet("BusinessDataReader.LoadFromCache",entityType.getName(),"id", 
				filters, null,-1,WithEntityEntryDistinctable.get())){
			List<Object> idList = new ArrayList<>();
			ds.forEach(row->idList.add(row.get(0)));
			if(idList.isEmpty()){
				return null;
			}		
			return BusinessDataReader.read(idList.get(0), entityType,true);
		}
	}
	
	
	/**
	 * Returns null for unsupported types. Otherwise it returns the parsed object, given the id and
	 * primary-key snapshot of an existing record with the same number (and isv, when the entity
	 * has it) so that saving updates instead of inserting.
	 */
	private DynamicObject createDomainModelData(String fileName,String xml) throws DocumentException{
		String entityId = getXmlType(xml);
		if(!checkEntityType(entityId)){
			return null;
		}
				
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		//序列化并查询已存在的数据
		try{
			DynamicObject importData  =  impExpUtil.fromExportXml(entityType,xml);

			checkNumber(importData);
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter(NUMBER,"=",importData.get(NUMBER)));
			if(importData.containsProperty("isv")){
				filters.add(new QFilter("isv","=",importData.get("isv")));
			}
			DynamicObject data = read(entityType,filters.toArray(new QFilter[]{}));
			if(data!=null){
				importData.set("id", data.get("id"));
				importData.getDataEntityState().setPkSnapshotSet(data.getDataEntityState().getPkSnapshotSet());
			}
			
			return importData;
		}catch(KDBizException biz){
			// The file name is prefixed so the user sees which zip entry failed; only the message
			// is carried over.
			throw new KDBizException(fileName+" "+biz.getMessage());
		}
	}

	/**
	 * Only base data types are checked. The number property comes from the type and defaults to
	 * "number".
	 */
	private void checkNumber(DynamicObject importData) {
		if(!(importData.getDynamicObjectType() instanceof BasedataEntityType)){
			return ;
		}
		BasedataEntityType type  = (BasedataEntityType)importData.getDynamicObjectType();
		String numberProp = NUMBER;
		if(StringUtils.isNotBlank(type.getNumberProperty())){
			numberProp = type.getNumberProperty();
	   }
		
		if(importData.containsProperty(numberProp)){
			String number   = importData.getString(numberProp);
			boolean checkIsv = true;
			//bos_devp_element，系统级的数据不需要校验
			if(type.getName().equals("bos_devp_element")&&importData.getString("issys").equals("true")){
				checkIsv = false;
			}
			String isvid = "";
			// Entities without an isv property also skip the prefix check.
			if(!importData.containsProperty("isv")){
				checkIsv = false;
			}else{
				isvid = importData.getString("isv");
			}
			
			doCheckNumber(number,isvid,checkIsv);
		}
		
	}
	

	/**
	 * 检查是否符合编码规则
	 * @param number
	 */
	private void doCheckNumber(String number,String isvId,boolean checkISv ) {
        // A blank number passes without any checks.
        if(StringUtils.isBlank(number)){
        	return ;
        }
        // The first character must be a letter or digit, followed by letters, digits or
        // underscores: "abc_1" passes, while "_abc" and "a-b" fail.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+[a-zA-Z0-9_]*$");
        if(!pattern.matcher(number).matches()){
        	throw new KDException(BosErrorCode.bOS,new Object [] {ResManager.loadKDString("编码必须以字母和数字开头且由字母、数字或下划线组成。","DMImportAPI_6","bos-business-dao")});
        }
        // Empty ISV ids and the built-in vendor id are exempt. For ISV "xyz" a number must start
        // with "xyz" or "Xyz", so "Xyz_item" passes and "item_xyz" fails.
        if(checkISv&&!"kingdee".equals(isvId)&&!"".equals(isvId)){
        	String upIsv = Character.toString(isvId.trim().charAt(0)).toUpperCase()+ isvId.substring(1);
        	if(!(number.startsWith(isvId)||number.startsWith(upIsv))){
        		throw new KDException(BosErrorCode.bOS,new Object [] {ResManager.loadKDString("编码不符合规范，请使用开发商标识前缀：<开发商标识>编码。","DMImportAPI_7","bos-business-dao")});

        	}
        }
        
	}

	private boolean checkEntityType(String entityType) {
		for (String entity : SUPPORT_ENTITY) {
			if (entity.equalsIgnoreCase(entityType)) {
				return true;
			}
		}

		return false;
	}

	private String getZipContent(ZipArchiveInputStream zipIn) throws IOException{
		byte [] buf = getZipData(zipIn);
		int start = 0;
		//剔除文件头BOM
		if (buf.length >= 3 && (buf[0]==(byte)0xef)&&(buf[1]==(byte)0xbb)&&(buf[2]==(byte)0xbf)) {
			// Skipping these three bytes keeps the UTF-8 byte-order mark out of the decoded text,
			// so the parser starts at the document's first character.
			start = 3;
		}

		return new String(buf, start, buf.length - start, StandardCharsets.UTF_8);
	}


	/**
	 * Reads the current entry in 1024-byte chunks until read returns -1, which marks the end of
	 * this entry, not the whole archive. The full entry is held in memory.
	 */
	private byte[] getZipData(ZipArchiveInputStream zipIn) throws IOException {
		int readLength = 0;
		byte[] buf = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();			
		while ((readLength = zipIn.read(buf, 0, 1024)) != -1) {
			bos.write(buf, 0, readLength);
		}
		bos.flush();
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Parses the whole document only to return the name of its root element, which
	 * createDomainModelData uses as the entity id.
	 */
	private String getXmlType(String xml)
			throws DocumentException {
		SAXReader reader = getSaxReader();
		StringReader strReader = new StringReader(xml);
		Document doc = reader.read(strReader);
		return doc.getRootElement().getName();
	}

	/**
	 * 获取SaxReader
	 */
	private SAXReader getSaxReader() {
		SAXReader saxReader = new SAXReader();
		//防止XXE安全问题
		try {
			// Together these features reject any DOCTYPE and turn off external entities.
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities",false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		} catch (SAXException e) {
			// If the parser rejects a feature, the error is only logged and the reader is returned
			// without that setting.
			log.error(e);
		}
		return saxReader;
	}

}
