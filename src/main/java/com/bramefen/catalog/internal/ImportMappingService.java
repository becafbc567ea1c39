/*
 * Stores column matchings keyed by import target and file signature, and lists a target's
 * matchings newest first. Save updates the existing row for a pair rather than adding another.
 * Timestamps come from the injected Clock, so updatedAt follows whatever clock the application
 * supplies.
 */
package com.bramefen.catalog.internal;

import java.time.Clock;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Remembers how each kind of file was read, so the next file like it can be matched the same way. */
@Service
@Transactional
public class ImportMappingService {

    private final ImportMappingRepository mappings;
    private final Clock clock;

    public ImportMappingService(ImportMappingRepository mappings, Clock clock) {
        this.mappings = mappings;
        this.clock = clock;
    }

    @Transactional(readOnly = true)
    public List<ImportDtos.ImportMappingResponse> list(ImportDtos.ImportTarget target) {
        return mappings.findByTargetOrderByUpdatedAtDesc(target).stream()
                .map(ImportMappingService::response)
                .toList();
    }

    /**
     * Looks up the pair first. An existing mapping is changed in place, and because it was loaded
     * inside this class-level transaction, JPA writes that change at commit without a second save
     * call.
     */
    public ImportDtos.ImportMappingResponse save(ImportDtos.ImportMappingRequest request) {
        ImportMapping mapping = mappings.findByTargetAndSignature(request.target(), request.signature())
                .orElse(null);
        if (mapping == null) {
            mapping = mappings.save(new ImportMapping(
                    request.target(), request.signature(), request.mapping(), clock.instant()));
        } else {
            mapping.change(request.mapping(), clock.instant());
        }
        return response(mapping);
    }

    private static ImportDtos.ImportMappingResponse response(ImportMapping mapping) {
        return new ImportDtos.ImportMappingResponse(
                mapping.getTarget(), mapping.getSignature(), mapping.getMapping(), mapping.getUpdatedAt());
    }
}
