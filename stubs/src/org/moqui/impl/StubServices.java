/* Stand-in for the Moqui framework (stubs/): the search and e-mail services the component calls; no search or mail server. */
package org.moqui.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityValue;
import org.moqui.util.ContextStack;

public class StubServices {

    /**
     * search#DataDocuments: builds the documents of the DataDocument whose id is documentType from
     * its primary entity's rows, indexes them in memory and runs queryString with the classic query
     * parser over all their fields.
     */
    public Map<String, Object> searchDataDocuments(ExecutionContext ec) throws Exception {
        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();
        EntityValue dataDocument = ef.find("moqui.entity.document.DataDocument")
                .condition("dataDocumentId", cs.get("documentType")).condition("indexName", cs.get("indexName")).one();
        List<Map<String, Object>> documents = new ArrayList<>();
        if (dataDocument != null) {
            List<EntityValue> fields = ef.find("moqui.entity.document.DataDocumentField")
                    .condition("dataDocumentId", dataDocument.getString("dataDocumentId")).orderBy("fieldSeqId").list();
            // Only the primary entity's own fields are read, so a fieldPath through a
            // relationship, which Moqui follows, gives null here.
            for (EntityValue row : ef.find(dataDocument.getString("primaryEntityName")).list()) {
                Map<String, Object> document = new HashMap<>();
                for (EntityValue field : fields) {
                    String alias = field.getString("fieldNameAlias") != null ? field.getString("fieldNameAlias") : field.getString("fieldPath");
                    document.put(alias, row.get(field.getString("fieldPath")));
                }
                documents.add(document);
            }
        }

        List<String> fieldNames = new ArrayList<>();
        ByteBuffersDirectory directory = new ByteBuffersDirectory();
        StandardAnalyzer analyzer = new StandardAnalyzer();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(analyzer))) {
            for (int i = 0; i < documents.size(); i++) {
                Document document = new Document();
                document.add(new StoredField("_row", i));
                for (Map.Entry<String, Object> entry : documents.get(i).entrySet()) {
                    if (!fieldNames.contains(entry.getKey())) fieldNames.add(entry.getKey());
                    if (entry.getValue() != null) document.add(new TextField(entry.getKey(), entry.getValue().toString(), Field.Store.NO));
                }
                writer.addDocument(document);
            }
        }

        List<Map<String, Object>> documentList = new ArrayList<>();
        try (DirectoryReader reader = DirectoryReader.open(directory)) {
            if (!documents.isEmpty()) {
                IndexSearcher searcher = new IndexSearcher(reader);
                MultiFieldQueryParser parser = new MultiFieldQueryParser(fieldNames.toArray(new String[0]), analyzer);
                parser.setAllowLeadingWildcard(true);
                for (ScoreDoc hit : searcher.search(parser.parse((String) cs.get("queryString")), documents.size()).scoreDocs) {
                    documentList.add(documents.get(searcher.storedFields().document(hit.doc).getField("_row").numericValue().intValue()));
                }
            }
        }
        Map<String, Object> outParams = new HashMap<>();
        // Only documentList is returned, unpaged and without the count and page outputs that
        // Moqui's search#DataDocuments gives.
        outParams.put("documentList", documentList);
        return outParams;
    }

    /** send#EmailTemplate: checks the template exists and records the message as a moqui.basic.email.EmailMessage row. */
    public Map<String, Object> sendEmailTemplate(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        EntityValue template = ec.getEntity().find("moqui.basic.email.EmailTemplate").condition("emailTemplateId", cs.get("emailTemplateId")).one();
        if (template == null) {
            ec.getMessage().addError(String.format("Email template %s not found", cs.get("emailTemplateId")));
            return new HashMap<>();
        }
        // The body is the text of bodyParameters, not the rendered template as in Moqui.
        return ec.getService().sync().name("create#moqui.basic.email.EmailMessage")
                .parameter("emailTemplateId", cs.get("emailTemplateId")).parameter("toAddresses", cs.get("toAddresses"))
                .parameter("subject", template.getString("subject")).parameter("body", String.valueOf(cs.get("bodyParameters")))
                .parameter("sentDate", ec.getUser().getNowTimestamp()).call();
    }
}
